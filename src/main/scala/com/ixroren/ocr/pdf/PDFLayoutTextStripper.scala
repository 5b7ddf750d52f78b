package com.ixroren.ocr.pdf

import com.ixroren.ocr.schema.{Mapping, PageMatrix}

/**
 * Lays recognised words out as plain text that keeps their places on the page: each word starts at
 * the column of its x position, one space per outputSpaceCharacterWidth pixels, and words whose
 * boxes share a row make one line.
 */
class PDFLayoutTextStripper {

  private var currentPageWidth = 0

  def setCurrentPageWidth(width: Int): Unit = currentPageWidth = width

  def getText(pm: PageMatrix, width: Int, height: Int): String = {
    val charWidth = math.max(PDFLayoutTextStripper.outputSpaceCharacterWidth, 1)
    val words = pm.mapping.filter(m => m.c != null && m.c.trim.nonEmpty).sortBy(m => (m.y, m.x))
    // A word whose vertical centre falls inside the current line's box joins that line.
    val lines = words.foldLeft(List.empty[List[Mapping]]) {
      case (line :: done, word) if word.y + word.height / 2 <= line.map(m => m.y + m.height).max => (word :: line) :: done
      case (done, word) => List(word) :: done
    }.reverse
    lines.map { line =>
      line.sortBy(_.x).foldLeft(new StringBuilder) { (sb, word) =>
        val column = math.min(word.x, width) / charWidth
        sb.append(" " * math.max(column - sb.length, if (sb.isEmpty) 0 else 1)).append(word.c.trim)
      }.toString
    }.mkString("\n")
  }

}

object PDFLayoutTextStripper {

  var FROM_PAGE_MATRIX: Boolean = false

  private var outputSpaceCharacterWidth = 8

  def setOutputSpaceCharacterWidth(width: Int): Unit = outputSpaceCharacterWidth = width

}
