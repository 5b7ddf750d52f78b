/*
 * Turns an hOCR string into one tuple per element marked ocrx_word: its text, its bounding box,
 * and its integer x_wconf confidence. The first element with an attribute valued ocr_page supplies
 * the page size used to rescale boxes when normalize is set. A page without a box throws, while
 * words lacking bbox or x_wconf get zeros.
 */
package com.ixroren.ocr.transformers

import javax.xml.parsers.SAXParserFactory

import scala.xml._

trait Hocr {

  protected[transformers] def parseHOCR(hocr: String, normalize: Boolean = true): Array[(String, (Int, Int, Int, Int), Int)] = {
    def getBBox(node: Node, throwError: Boolean = false): (Int, Int, Int, Int) = {
      val title = node.attributes.filter(_.key == "title").map(_.value.toString).toArray
      if (title.length > 0) {
        val bboxString = title(0).split(";").map(_.trim).find(_.startsWith("bbox "))
        if (bboxString.isDefined) {
          // Drops the "bbox" token and parses the rest, so "bbox 10 20 110 40" yields (10, 20,
          // 110, 40).
          val bboxArray = bboxString.get.trim.split(" ").map(_.trim).filter(_ != "bbox").map(_.toInt)
          return (bboxArray(0), bboxArray(1), bboxArray(2), bboxArray(3))
        }
      }
      if (throwError) {
        throw new HOCRParseException("Can't find bounding box for XML element")
      }
      return (0, 0, 0, 0)
    }

    def getConf(node: Node, throwError: Boolean = false): Int = {
      val title = node.attributes.filter(_.key == "title").map(_.value.toString).toArray
      if (title.length > 0) {
        val confString = title(0).split(";").map(_.trim).find(_.startsWith("x_wconf"))
        if (confString.isDefined) {
          // For "x_wconf 93" the keyword is removed, leaving 93.
          val confArray = confString.get.trim.split(" ").map(_.trim).filter(_ != "x_wconf").map(_.toInt)
          return confArray(0)
        }
      }
      if (throwError) {
        throw new HOCRParseException("Can't find x_wconf for XML element")
      }
      return 0
    }

    // external entities are not resolved while parsing the HOCR input
    val parserFactory = SAXParserFactory.newInstance()
    parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    val xmlHocr = XML.withSAXParser(parserFactory.newSAXParser()).loadString(hocr)

    // Any attribute whose value is ocr_page qualifies, not only class.
    val pageNode = (xmlHocr \\ "_").find(node => node.attributes.exists(q => q.value.text == "ocr_page"))
    if (pageNode.isEmpty)
      throw new HOCRParseException("Can't find ocr_page element in HOCR")
    val pageBBox = getBBox(pageNode.get, throwError = true)
    // The right and bottom edges serve as width and height, so the page box is taken to start at
    // zero.
    val pageWidth = pageBBox._3
    val pageHeight = pageBBox._4

    // when normalizing, word coordinates are scaled to a 0..1000 range of the page size
    (xmlHocr \\ "_")
      .filter(node => node.attributes.exists(q => q.value.text == "ocrx_word"))
      .map(word => {
        // With a 2000x1000 page, x1 = 500 normalizes to 1000 * 500 / 2000 = 250, computed as a
        // float and then truncated.
        val bbox = getBBox(word)
        (word.text,
          ((if (normalize) 1000f * bbox._1 / pageWidth else bbox._1).toInt,
            (if (normalize) 1000f * bbox._2 / pageHeight else bbox._2).toInt,
            (if (normalize) 1000f * bbox._3 / pageWidth else bbox._3).toInt,
            (if (normalize) 1000f * bbox._4 / pageHeight else bbox._4).toInt),
          getConf(word))
      }).toArray

  }

}
