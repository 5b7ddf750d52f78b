/*
 * Extracts tables from PDF documents with Tabula, returning each table paired with the zero-based
 * index of the page it came from. The public extractTables overloads load a PDDocument from a file
 * or bytes, then extract walks either one page or every page and closes the document afterwards.
 * For each page, extractPageTables turns the method string into one of the two TableExtractor
 * objects through fromMethod. The basic extractor can first detect table areas when guessing is
 * on, and toJson serialises a single table.
 */
package com.ixroren.ocr

import java.io.{File, IOException}
import java.util

import org.apache.pdfbox.pdmodel.PDDocument
import technology.tabula._
import technology.tabula.detectors.{DetectionAlgorithm, NurminenDetectionAlgorithm}
import technology.tabula.extractors.{BasicExtractionAlgorithm, ExtractionAlgorithm, SpreadsheetExtractionAlgorithm}

import scala.collection.mutable.ListBuffer
import scala.collection.JavaConverters._

/**
 * method must be "basic", "spreadsheet" or "decide" in lower case, because fromMethod compares it
 * with lower-cased names; guess only changes what the basic extractor does.
 */
class PDFTableExtractor(method: String, guess: Boolean = false) {

  import PDFTableExtractor._

  @throws[IOException]
  private def extractPageTables(page: Page, method: String): List[Table] = {
    // start by decide what extractor method to use
    val useMethod = if (method == "decide") {
      // With "decide", each page is tested on its own, so one document can mix spreadsheet and
      // basic extraction.
      if (PDFTableExtractor.SpreadsheetExtractor.algorithm.asInstanceOf[SpreadsheetExtractionAlgorithm].isTabular(page)) {
        "spreadsheet"
      } else {
        "basic"
      }
    } else {
      method
    }

    // get the extractor
    fromMethod(useMethod) match {
      case Some(PDFTableExtractor.BasicExtractor) =>
        PDFTableExtractor.BasicExtractor.extractTables(page, Some(guess))
      case Some(PDFTableExtractor.SpreadsheetExtractor) =>
        PDFTableExtractor.SpreadsheetExtractor.extractTables(page, Some(guess))
      case _ =>
        // Reached for any other string, including upper-case names such as "BASIC".
        throw new IllegalArgumentException("Extraction method not supported")
    }
  }

  private def extract(document: PDDocument, pageIndex: Int): List[(Table, Int)] = {

    val tables = ListBuffer[(Table, Int)]()

    // A negative pageIndex such as -1 means every page; zipWithIndex counts from 0, so tables on
    // the second page carry index 1.
    if (pageIndex < 0) { // process document
      val pageIterator = getPageIterator(document).asScala
      tables ++= pageIterator.zipWithIndex.flatMap{case (p, index) =>
        extractPageTables(p, method).map(t => (t, index))
      }
    } else { // process a single page
      val page: Page = getPage(document, pageIndex)
      // The caller's zero-based pageIndex is stored unchanged in each result pair.
      tables ++= extractPageTables(page, method).map(t=> (t, pageIndex))
    }

    // close the pdf document
    document.close()

    // return result
    tables.toList
  }

  @throws[IOException]
  def extractTables(file: File, pageIndex: Int): List[(Table, Int)] =
    extract(PDDocument.load(file), pageIndex)

  @throws[IOException]
  def extractTables(content: Array[Byte], pageIndex: Int): List[(Table, Int)] =
    extract(PDDocument.load(content), pageIndex)

  private def getPageIterator(pdfDocument: PDDocument) = {
    val extractor = new ObjectExtractor(pdfDocument)
    extractor.extract()
  }

  private def getPage(pdfDocument: PDDocument, pageIndex: Int) = {
    val extractor = new ObjectExtractor(pdfDocument)
    // tabula numbers pages from 1
    extractor.extract(pageIndex + 1)
  }

}

object PDFTableExtractor {
  def apply(method: String, guess: Boolean): PDFTableExtractor = new PDFTableExtractor(method, guess)

  /**
   * JSONWriter appends the table's JSON to the buffer, and the whole buffer is returned as one
   * string.
   */
  def toJson(table: Table): String = {
    val sb = new StringBuffer
    new technology.tabula.writers.JSONWriter().write(sb, table)
    sb.toString
  }

  abstract class TableExtractor(val method: String) extends Serializable {
    val algorithm: ExtractionAlgorithm
    /** extract tables from page */
    def extractTables(page: Page, guess: Option[Boolean] = None): List[Table]
  }

  case object BasicExtractor extends TableExtractor("BASIC") {
    override val algorithm: ExtractionAlgorithm = new BasicExtractionAlgorithm

    override def extractTables(page: Page, guess: Option[Boolean]): List[Table] = {
      // Only Some(true) turns on Nurminen detection, which finds candidate table rectangles and
      // extracts each one separately; None or Some(false) extract the whole page.
      if (guess.contains(true)) {
        val detector: DetectionAlgorithm  = new NurminenDetectionAlgorithm
        val guesses = detector.detect(page).asScala
        val tables = new util.ArrayList[Table]
        guesses.foreach{ guess =>
          val rectArea = page.getArea(guess)
          tables.addAll(algorithm.extract(rectArea))
        }
        tables.asScala.toList
      } else
        algorithm.extract(page).asScala.toList
    }
  }

  case object SpreadsheetExtractor extends TableExtractor("SPREADSHEET") {
    override val algorithm: ExtractionAlgorithm = new SpreadsheetExtractionAlgorithm
    override def extractTables(page: Page, guess: Option[Boolean]): List[Table] = {
      algorithm.extract(page).asScala.toList
    }
  }

  def fromMethod(that: String): Option[TableExtractor] =
    // The input itself is not lower-cased, so "basic" matches BasicExtractor but "Basic" yields
    // None.
    Vector(SpreadsheetExtractor, BasicExtractor).find(_.method.toLowerCase(util.Locale.ROOT) == that)
}
