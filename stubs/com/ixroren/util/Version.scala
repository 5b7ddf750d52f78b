// Stand-in for the NLP library's version type (the same maker's library, not served here),
// written from this project's callers.
package com.ixroren.util

case class Version(parts: List[Int]) {
  override def toString: String = parts.mkString(".")
}

object Version {
  def parse(text: String): Version = Version(text.split("\\.").map(_.takeWhile(_.isDigit)).filter(_.nonEmpty).map(_.toInt).toList)
}
