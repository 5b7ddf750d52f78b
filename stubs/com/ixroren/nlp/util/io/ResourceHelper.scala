// Stand-in for the NLP library's resource reading (the same maker's library, not served here),
// written from this project's callers: the lines of a local text file.
package com.ixroren.nlp.util.io

import scala.io.Source

object ReadAs extends Enumeration {
  val TEXT = Value
}

case class ExternalResource(path: String, readAs: ReadAs.Value, options: Map[String, String])

object ResourceHelper {
  def parseLines(resource: ExternalResource): Array[String] = {
    val source = Source.fromFile(resource.path, "UTF-8")
    try source.getLines().toArray finally source.close()
  }
}
