// Stand-in for the NLP library's settings loader (the same maker's library, not served here),
// written from this project's callers.
package com.ixroren.util

object ConfigLoader {
  def getConfigStringValue(key: String): String = ConfigHelper.getConfigValueOrElse(key, "")
}
