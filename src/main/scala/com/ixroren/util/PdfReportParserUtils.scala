/*
 * Shared implicits: a json4s Formats using CustomDateFormat for dates, and an r string
 * interpolator.
 */
package com.ixroren.util

import org.json4s.Formats

import scala.util.matching.Regex

object PdfReportParserUtils {

  implicit val formats: Formats = new Formats {
    override val dateFormat: CustomDateFormat = new CustomDateFormat()
  }

  implicit class RegexOps(sc: StringContext) {
    /**
     * The raw literal parts are joined into the pattern, so r"\d+" keeps its backslash without
     * escaping.
     */
    def r = new Regex(sc.parts.mkString, sc.parts.tail.map(_ => "x"): _*)
  }

}
