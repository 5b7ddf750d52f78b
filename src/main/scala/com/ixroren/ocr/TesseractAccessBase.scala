/*
 * Declares the OCR operations and engine setters that an implementation such as TesseractAccess
 * provides: text with confidence and positions, hOCR, text per region, PDF bytes and segmentation.
 * Only hocr has a body.
 */
package com.ixroren.ocr

import java.awt.Rectangle
import java.awt.image.BufferedImage
import com.ixroren.ocr.schema.PageMatrix

trait TesseractAccessBase {

  def doOCR(
             bi: BufferedImage,
             rect: Rectangle,
             level: Int,
             confidence: Boolean,
             confidenceThreshold: Int=0,
             resolution: Option[Int]=None,
             tesseractParams: Array[String]=Array(),
             pdfCoordinates:Boolean=false,
             withSpaces: Boolean = false
           ): (String, Double, PageMatrix)

  /**
   * By default returns an empty string, for implementations that do not override it.
   */
  def hocr(bi: BufferedImage, rect: Rectangle, level: Int, resolution: Option[Int]=None, tesseractParams: Array[String]=Array()): String = ""

  def doPdfOCR(bi: BufferedImage,
               resolution: Option[Int]=None,
               tesseractParams: Array[String]=Array()): Array[Byte]

  def getSegmentedRegionsWithResolution(bi: BufferedImage, level: Int, resolution: Option[Int]=None): List[java.awt.Rectangle]

  def doRegionsOCR(bi: BufferedImage, rect: Seq[Rectangle], resolution: Option[Int]=None, tesseractParams: Array[String]=Array()): Seq[String]

  /**
   * Abstract setters for engine settings; TesseractAccess gets these from Tesseract.
   */
  def setDatapath(value: String): Unit
  def setPageSegMode(value: Int): Unit
  def setOcrEngineMode(value: Int): Unit
  def setLanguage(value: String): Unit

}
