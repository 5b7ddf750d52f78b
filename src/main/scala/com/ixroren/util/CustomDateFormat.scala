package com.ixroren.util

import java.text.ParseException
import org.json4s._

import java.util.{Date, TimeZone}

class CustomDateFormat extends DateFormat with Serializable {
  def parse(s: String): Option[Date] =
    try { Some(formatter.parse(s)) } catch { case _: ParseException => None }

  def format(d: Date): String = formatter.format(d)

  def timezone: TimeZone = formatter.getTimeZone

  /**
   * Built fresh on each call, so no SimpleDateFormat instance is ever shared across threads. It
   * works in UTC, as the 'Z' in its pattern says.
   */
  private def formatter = {
    val f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    f.setTimeZone(TimeZone.getTimeZone("UTC"))
    f
  }
}
