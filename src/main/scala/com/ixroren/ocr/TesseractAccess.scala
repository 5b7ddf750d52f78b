/*
 * Runs Tesseract OCR through tess4j on a BufferedImage and returns one of several results: text
 * with per-element boxes, confidences and font sizes, hOCR, text per region, searchable PDF bytes,
 * or segment rectangles. The confidence path drives the native API directly. It creates a handle,
 * applies settings, recognizes one rectangle, walks the result iterator at the requested level to
 * build a PageMatrix, and then disposes the handle. The other methods store settings with
 * setVariable and call the inherited tess4j methods.
 */
package com.ixroren.ocr

import java.awt.Rectangle
import java.awt.image.BufferedImage
import java.nio.IntBuffer
import java.nio.file.Files
import java.util.Arrays

import com.ixroren.ocr.schema.{Mapping, PageMatrix}
import net.sourceforge.tess4j.ITesseract.RenderedFormat
import net.sourceforge.tess4j.Tesseract
import net.sourceforge.tess4j.util.ImageIOHelper

import org.apache.commons.io.FileUtils

import scala.collection.mutable.ArrayBuffer
import scala.collection.JavaConversions._

class TesseractAccess extends Tesseract with TesseractAccessBase {
  /** Will inject the tesseract configuration with the default */
  def initialize(): Unit = {
    // Delegates to the inherited init, which creates the native handle that getHandle returns.
    init()
  }

  @throws(classOf[net.sourceforge.tess4j.TesseractException])
  def doOCRWithConfidence(
                           bi: BufferedImage,
                           rect: Rectangle,
                           level: Int,
                           confidenceThreshold: Int = 0,
                           resolution: Option[Int] = None,
                           tesseractParams: Array[String] = Array(),
                           pdfCoordinates: Boolean = false,
                           withSpaces: Boolean = false
                         ): (String, Double, PageMatrix) = {
    init()
    resolution.foreach(v => setTessVariable("user_defined_dpi", v.toString))
    tesseractParams.foreach(s => {
      // Each param is split on '='. With head and last, 'a=b=c' sets a to c, and a string with no
      // '=' is used as both name and value.
      val pair = s.split("=")
      setTessVariable(pair.head, pair.last)
    })
    // Also applies the variables stored earlier with setVariable, such as those left by setParams.
    setVariables()

    // Only the first IIOImage is recognized, and the ROI limits recognition to rect.
    val oimage = ImageIOHelper.getIIOImageList(bi).head
    setImage(oimage.getRenderedImage)
    setROI(rect)
    getAPI.TessBaseAPIRecognize(getHandle, new net.sourceforge.tess4j.ITessAPI.ETEXT_DESC())
    val ri = getAPI.TessBaseAPIGetIterator(getHandle)
    val strBuffer = new StringBuilder
    // score adds up the confidence of every element, including those dropped by the threshold, and
    // rCount counts them all, so the returned mean covers skipped elements too.
    var score = 0.0
    var rCount = 0.0

    val mappings = new ArrayBuffer[Mapping]()
    do {
      // The do-while handles the first element before any call to TessResultIteratorNext, then
      // steps at the same level until the iterator reports no more.
      val symbol = getAPI.TessResultIteratorGetUTF8Text(ri, level)
      val confidence = getAPI.TessResultIteratorConfidence(ri, level)
      score += confidence
      val x1 = IntBuffer.allocate(1)
      val y1 = IntBuffer.allocate(1)
      val x2 = IntBuffer.allocate(1)
      val y2 = IntBuffer.allocate(1)
      val pi = getAPI.TessResultIteratorGetPageIterator(ri)
      getAPI.TessPageIteratorBoundingBox(pi, level, x1, y1, x2, y2)

      val fontSize = getFontSize(ri)
      // With pdfCoordinates, pixels become 72-per-inch points (truncated) with the origin at the
      // bottom left, as in TesseractAcessPresets; resolution must then be Some.
      def points(v: Int) = if (pdfCoordinates) v * 72 / resolution.get else v
      // Example: with resolution 300, a 3300 px tall image and a box at x1=600, y2=600, x becomes
      // 144 and y becomes 792-144=648, the box's lower edge measured from the bottom of the page.
      val (x, y) = (points(x1.get(0)), if (pdfCoordinates) points(bi.getHeight) - points(y2.get(0)) else y1.get(0))
      // Height is an absolute difference; with y1=450 in the example above it is 144-108=36.
      val (width, height) = (points(x2.get(0)) - x, math.abs(points(y2.get(0)) - points(y1.get(0))))

      // Elements with no text, or with confidence at or below confidenceThreshold, add nothing to
      // the text or mappings; the default of 0 still drops zero-confidence elements.
      if (symbol != null && confidence > confidenceThreshold) {

        val atLine = getAPI.TessPageIteratorIsAtBeginningOf(pi,
          net.sourceforge.tess4j.ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE) == 1
        // Below line level, a line break goes between lines, as the line texts carry their own.
        if (atLine && level > net.sourceforge.tess4j.ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE && strBuffer.nonEmpty)
          strBuffer.append(System.lineSeparator)
        // this maybe incorrect, we should check if previous mapping actually was space
        if (getAPI.TessPageIteratorIsAtBeginningOf(pi,
          net.sourceforge.tess4j.ITessAPI.TessPageIteratorLevel.RIL_WORD) == 1 && !atLine) {
          // A space goes before each word that does not start a line; with withSpaces its mapping
          // takes the bounding box of the element that follows it.
          strBuffer.append(" ")
          if (withSpaces) mappings.append(Mapping(" ", 0, x, y, width, height, fontSize))
        }

        val mapping = Mapping(symbol.getString(0), 0, x, y, width, height, fontSize)
        mappings.append(mapping)
        strBuffer.append(symbol.getString(0))
      }
      rCount += 1
      getAPI.TessDeleteText(symbol)
    } while (getAPI.TessResultIteratorNext(ri, level) == net.sourceforge.tess4j.ITessAPI.TRUE)

    // Releases the handle; ri and pi belong to it and are not used after this point.
    dispose()

    (strBuffer.toString(), score / rCount, PageMatrix(mappings.toArray))
  }

  /**
   * Reads the word font attributes at the iterator's current position into one-element buffers and
   * returns only the point size; the native call needs the other seven buffers, but their values
   * are discarded.
   */
  private def getFontSize(ri:net.sourceforge.tess4j.ITessAPI.TessResultIterator) = {

    val boldB = IntBuffer.allocate(1)
    val italicB = IntBuffer.allocate(1)
    val underlinedB = IntBuffer.allocate(1)
    val monospaceB = IntBuffer.allocate(1)
    val serifB = IntBuffer.allocate(1)
    val smallCapsB = IntBuffer.allocate(1)
    val pointSizeB = IntBuffer.allocate(1)
    val fontIdB = IntBuffer.allocate(1)

    getAPI.TessResultIteratorWordFontAttributes(
      ri,
      boldB,
      italicB,
      underlinedB,
      monospaceB,
      serifB,
      smallCapsB,
      pointSizeB,
      fontIdB)

    pointSizeB.get(0)
  }


  /**
   * With confidence false, calls the inherited doOCR(bi, rect) and returns plain text with a score
   * of 0.0 and an empty PageMatrix; that path ignores level and every later argument.
   */
  def doOCR(bi: BufferedImage,
            rect: Rectangle,
            level: Int,
            confidence: Boolean,
            confidenceThreshold: Int = 0,
            resolution: Option[Int] = None,
            tesseractParams: Array[String] = Array(),
            pdfCoordinates: Boolean,
            withSpaces: Boolean = false
           ): (String, Double, PageMatrix) = {
    if (confidence) {
      doOCRWithConfidence(bi, rect, level, confidenceThreshold, resolution, tesseractParams, pdfCoordinates, withSpaces)
    } else {
      (doOCR(bi, rect), 0.0, PageMatrix(Array[Mapping]()))
    }
  }

  @throws(classOf[net.sourceforge.tess4j.TesseractException])
  def getSegmentedRegionsWithResolution(bi: BufferedImage,
                                        level: Int,
                                        resolution: Option[Int] = None): List[Rectangle] = {
    // The dpi is set with setTessVariable before the inherited getSegmentedRegions runs.
    resolution.foreach(v => setTessVariable("user_defined_dpi", v.toString))
    getSegmentedRegions(bi, level).toList
  }

  /**
   * Stores settings with setVariable for the inherited OCR methods; params are parsed as in
   * doOCRWithConfidence.
   */
  private def setParams(resolution: Option[Int], tesseractParams: Array[String]): Unit = {
    resolution.foreach(v => setVariable("user_defined_dpi", v.toString))
    tesseractParams.foreach(s => {
      val pair = s.split("=")
      setVariable(pair.head, pair.last)
    })
  }

  override def hocr(bi: BufferedImage, rect: Rectangle, level: Int, resolution: Option[Int] = None,
                    tesseractParams: Array[String] = Array()): String = {
    setParams(resolution, tesseractParams)
    // This setting makes the inherited doOCR return hOCR markup instead of plain text; level is
    // not used.
    setVariable("tessedit_create_hocr", "1")
    doOCR(bi, rect)
  }

  def doRegionsOCR(bi: BufferedImage,
                   rect: Seq[Rectangle],
                   resolution: Option[Int] = None,
                   tesseractParams: Array[String] = Array()
                  ): Seq[String] = {
    setParams(resolution, tesseractParams)
    // Runs one inherited doOCR per rectangle, and the results keep the order of rect.
    rect.map(r => doOCR(bi, r))
  }

  def doPdfOCR(bi: BufferedImage,
               resolution: Option[Int] = None,
               tesseractParams: Array[String] = Array()
              ): Array[Byte] = {
    setParams(resolution, tesseractParams)
    // The PDF renderer appends '.pdf' to the output base, so the file is read back as output.pdf;
    // the temporary directory is then deleted and only the bytes are returned.
    val dir = Files.createTempDirectory("tess4j_pdf")
    createDocumentsWithResults(bi, "image", dir.resolve("output").toString, Arrays.asList(RenderedFormat.PDF), 0)
    val pdf = Files.readAllBytes(dir.resolve("output.pdf"))
    FileUtils.deleteDirectory(dir.toFile)
    pdf
  }

}
