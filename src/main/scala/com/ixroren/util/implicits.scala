package com.ixroren.util

import java.io.{PrintWriter, StringWriter}

object implicits {

  /** The throwable with its stack trace, as text for a log line. */
  def throwableStr(e: Throwable): String = {
    val sw = new StringWriter
    e.printStackTrace(new PrintWriter(sw))
    sw.toString
  }

}
