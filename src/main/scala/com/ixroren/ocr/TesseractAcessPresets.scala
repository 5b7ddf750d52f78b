/*
 * Wraps one shared TessBaseAPI, configured by the mutable data path, page segmentation mode,
 * engine mode and language fields, and runs OCR on BufferedImages. Each entry point initialises
 * the engine with those fields, applies an optional dpi and any name=value variables, loads the
 * image (mostly through grayscale conversion), recognises or analyses layout, reads the results
 * and ends the engine before returning. doOCRWithConfidence walks results through
 * ResultIteratorWrapper to build text, mean confidence and a PageMatrix of boxes. The other entry
 * points return hOCR, per-rectangle text, layout rectangles or a searchable PDF.
 */
package com.ixroren.ocr

import java.awt.{Color, Rectangle}
import java.awt.image.{BufferedImage, DataBufferByte}
import java.io._
import java.nio.ByteBuffer
import java.nio.file.{Files, Path, Paths}

import com.ixroren.ocr.schema.{Mapping, PageMatrix}
import com.sun.jna.Native
import javax.imageio.ImageIO
import net.sourceforge.tess4j.util.LoadLibs
import org.bytedeco.javacpp._
import org.bytedeco.tesseract.{ETEXT_DESC, ResultIterator, TessBaseAPI}
import org.bytedeco.tesseract.global.tesseract._
import org.bytedeco.leptonica.global.leptonica._
import org.slf4j.LoggerFactory

/** This class provides high level access to Tesseract API with a preset configuration.
  */
class TesseractAcessPresets extends TesseractAccessBase {

  /**
   * Single native handle shared by every method; since each call ends it, the next call must
   * initialise it again.
   */
  val api = new TessBaseAPI
  /**
   * Default model directory, unpacked from the tess4j resources; setDatapath falls back to the
   * same location when given an empty string.
   */
  var dataPath: String = LoadLibs.extractTessResources("tessdata").getAbsolutePath
  var pageSegMode: Int = PageSegmentationMode.AUTO
  var ocrEngineMode: Int = EngineMode.DEFAULT
  var language: String = Language.ENG

  private val logger = LoggerFactory.getLogger(getClass)

  /**
   * One iterator element at the requested level; the coordinates are pixels, or PDF points when
   * pdfCoordinates is set.
   */
  case class TesseractResult(symbol: String,
                             isBegginingOfWord: Boolean,
                             isBegginingOfLine: Boolean,
                             confidence: Float,
                             fontSize: Int,
                             x1: Int,
                             y1: Int,
                             x2: Int,
                             y2: Int)

  // Walks a Tesseract result iterator at the given level, collecting the mapped values
  class ResultIteratorWrapper(iter: ResultIterator, level: Int) {
    // Positions the iterator on its first element so that map can read that element before
    // advancing.
    iter.Begin()

    /**
     * Applies f to the current element, then calls Next(level) and applies f again until Next
     * returns false; the accumulator is built in reverse and flipped, so the output keeps page
     * order. Three words at WORD level give three calls to f.
     */
    def map[U](f: (ResultIterator) => U): List[U] = {
      def loop(rem: ResultIterator, acc: List[U]): List[U] = {
        if (!rem.Next(level)) {
          acc.reverse
        } else
          loop(rem, f(rem) :: acc)
      }

      if (iter != null) {
        loop(iter, List(f(iter)))
      } else
        Nil
    }
  }

  /**
   * Validates against the current language, so setLanguage should be called first; "eng+deu"
   * requires both eng.traineddata and deu.traineddata. dataPath is assigned before the check, so a
   * failing check still leaves the new path in place.
   */
  def setDatapath(value: String): Unit = {

    /* Set the path to the language data files and check that they exist */
    val absolutePath = value match {
      case "" => LoadLibs.extractTessResources("tessdata").getAbsolutePath
      case _ => value
    }
    dataPath = absolutePath

    val langs = language.split(Array('+', ','))
    for (lang <- langs) {
      val filePath = Paths.get(dataPath, s"${lang}.traineddata")
      if (!Files.exists(filePath))
        throw new Exception(s"Model data file: ${filePath.toString} does not exists.")
    }
  }

  def setPageSegMode(value: Int): Unit = {
    pageSegMode = value
  }

  def setOcrEngineMode(value: Int): Unit = {
    ocrEngineMode = value
  }

  def setLanguage(value: String): Unit = {
    language = value
  }

  def setImage(bi: BufferedImage): Unit = {
    // Row stride is width times bits per pixel divided by 8, rounded up: width 101 at 8 bits gives
    // 101, and at 1 bit gives ceil(12.625) = 13. The raster must be byte-backed, otherwise the
    // DataBufferByte cast throws.
    val bytesPerLine = math.ceil(bi.getWidth * bi.getColorModel.getPixelSize / 8.0).toInt
    api.SetImage(bi.getData.getDataBuffer.asInstanceOf[DataBufferByte].getData,
      bi.getWidth,
      bi.getHeight,
      bi.getColorModel.getPixelSize / 8,
      bytesPerLine
    )
  }

  /**
   * Encodes the image to PNG in memory and lets Leptonica decode it into a Pix, so any format
   * ImageIO can write is accepted.
   */
  def setImageAsPng(bi: BufferedImage): Unit = {

    val baos = new ByteArrayOutputStream()
    ImageIO.write(bi, "png", baos)
    val imageInByte = baos.toByteArray
    val imgBB = ByteBuffer.wrap(imageInByte)
    val image = pixReadMemPng(imgBB, imageInByte.length)
    api.SetImage(image)
  }

  def setImageGreyScale(bi: BufferedImage): Unit = {
    var image = bi
    // Images that are already 8-bit gray or binary pass through unchanged; all others are drawn
    // onto a gray canvas with a white background, so transparent pixels become white.
    if (bi.getType() != BufferedImage.TYPE_BYTE_GRAY &&
      bi.getType() != BufferedImage.TYPE_BYTE_BINARY) {

      val bimage = new BufferedImage(bi.getWidth(null), bi.getHeight(null), BufferedImage.TYPE_BYTE_GRAY)
      val g2d = bimage.createGraphics
      g2d.drawImage(bi, 0, 0, Color.WHITE, null)
      g2d.dispose()
      image = bimage
    }
    setImage(image)

  }

  /**
   * level is a PageIteratorLevel value. Each tesseractParams entry is split on "=" and its first
   * and last pieces are used, so "a=b=c" sets a to c. pdfCoordinates requires resolution to be
   * set, because resolution.get is called for every element.
   */
  def doOCRWithConfidence(bi: BufferedImage,
                          rect: Option[Rectangle] = None,
                          level: Int,
                          confidenceThreshold: Int = 0,
                          resolution: Option[Int] = None,
                          tesseractParams: Array[String] = Array.empty[String],
                          pdfCoordinates: Boolean = false,
                          withSpaces: Boolean = false): (String, Double, PageMatrix) = {

    logger.debug("Start OCR")

    api.Init(dataPath, language, ocrEngineMode)
    resolution.foreach(v => {
      api.SetVariable("user_defined_dpi", v.toString)
    })
    tesseractParams.foreach(v => {
      val pair = v.split("=")
      api.SetVariable(pair.head, pair.last)
    })
    api.SetPageSegMode(pageSegMode)

    logger.debug("OCR: set image")
    setImageGreyScale(bi)

    logger.debug("OCR: recognize")

    rect.foreach(r => {
      api.SetRectangle(r.x, r.y, r.width, r.height)
    })

    // Get OCR result
    val monitor = new ETEXT_DESC()
    api.Recognize(monitor)

    // One-int native buffers, reused for every element's bounding box.
    val x1 = new IntPointer(1L)
    val y1 = new IntPointer(1L)
    val x2 = new IntPointer(1L)
    val y2 = new IntPointer(1L)

    logger.debug("OCR: iterate results")

    val resultIterator = new ResultIteratorWrapper(api.GetIterator(), level)
    val results = resultIterator.map(iter => {
      iter.BoundingBox(level, x1, y1, x2, y2)
      val symbolPointer = iter.GetUTF8Text(level)
      // A blank page or region gives no text.
      val symbol = Option(symbolPointer).map(_.getString(Native.getDefaultStringEncoding())).orNull
      val confidence = iter.Confidence(level)
      val fontSize = getFontSize(iter)
      val isBegginingOfWord = iter.IsAtBeginningOf(PageIteratorLevel.WORD)
      val isBegginingOfLine = iter.IsAtBeginningOf(PageIteratorLevel.TEXTLINE)

      // Frees the native text after it has been copied into a Java string.
      TessDeleteText(symbolPointer)

      // Converts pixels to points as px * 72 / dpi with integer division and flips y, because PDF
      // puts the origin at the bottom. At 300 dpi and 3300 px height, y1 = 300 becomes 792 - 72 =
      // 720.
      val x1Normilized = if (pdfCoordinates) x1.get() * 72 / resolution.get else x1.get()
      val y1Normilized = if (pdfCoordinates) bi.getHeight * 72 / resolution.get - (y1.get() * 72 / resolution.get) else y1.get()
      val x2Normilized = if (pdfCoordinates) x2.get() * 72 / resolution.get else x2.get()
      val y2Normilized = if (pdfCoordinates) bi.getHeight() * 72 / resolution.get - (y2.get() * 72 / resolution.get) else y2.get()

      TesseractResult(symbol, isBegginingOfWord, isBegginingOfLine, confidence, fontSize,
        x1Normilized,
        y1Normilized,
        x2Normilized,
        y2Normilized)
    }).filter(res => res.symbol != null)

    // Mean over every non-null element before thresholding, so confidences 90 and 80 give 85.0;
    // with no elements this is 0.0 / 0, which is NaN.
    val confidence = results.foldLeft(0.0) {
      (acc, res) => {
        acc + res.confidence
      }
    } / (results.size)

    // Keeps only elements strictly above the threshold; the default 0 drops elements with zero
    // confidence.
    val thresholdedResults = results.filter(res => res.confidence > confidenceThreshold)

    val resultString = thresholdedResults.map { res =>
      // New lines are emitted only at TEXTLINE or finer levels, and spaces only at word starts
      // that are not line starts; at SYMBOL level, a, b, c (word start), d gives "ab cd".
      val lineSep = if (res.isBegginingOfLine && level >= PageIteratorLevel.TEXTLINE) System.lineSeparator else ""
      val wordSep = if (res.isBegginingOfWord && !res.isBegginingOfLine) " " else ""
      s"$lineSep$wordSep${res.symbol}"
    }.mkString("")

    // min and abs normalise the box because the PDF flip makes y1 larger than y2. With withSpaces,
    // a space mapping carrying the same box is placed before each word or line start.
    val mappings = thresholdedResults.flatMap(res => {
      val m = Mapping(c = res.symbol,
        p = 0,
        x = Math.min(res.x1, res.x2),
        y = Math.min(res.y1, res.y2),
        width = Math.abs(res.x2 - res.x1),
        height = Math.abs(res.y2 - res.y1),
        fontSize = res.fontSize) :: Nil

      if ((res.isBegginingOfWord || res.isBegginingOfLine) && withSpaces) {
        Mapping(c = " ",
          p = 0,
          x = Math.min(res.x1, res.x2),
          y = Math.min(res.y1, res.y2),
          width = Math.abs(res.x2 - res.x1),
          height = Math.abs(res.y2 - res.y1),
          fontSize = res.fontSize) :: m
      } else m
    })

    // Releases the recognition results and shuts the engine down.
    api.Clear()
    api.End()

    (resultString, confidence, PageMatrix(mappings.toArray))
  }

  /**
   * Same as doOCRWithConfidence, with the region always given.
   */
  def doOCR(bi: BufferedImage, rect: Rectangle, level: Int, confidence: Boolean = true,
            confidenceThreshold: Int = 0, resolution: Option[Int] = None,
            tesseractParams: Array[String] = Array.empty[String], pdfCoordinates: Boolean,
            withSpaces: Boolean = false): (String, Double, PageMatrix) = {

    doOCRWithConfidence(bi, Some(rect), level, confidenceThreshold, resolution, tesseractParams, pdfCoordinates,
      withSpaces)
  }

  /**
   * WordFontAttributes fills every pointer, but only the point size of the word containing the
   * current element is returned.
   */
  private def getFontSize(ri: ResultIterator): Int = {

    val boldB = new BoolPointer(1)
    val italicB = new BoolPointer(1)
    val underlinedB = new BoolPointer(1)
    val monospaceB = new BoolPointer(1)
    val serifB = new BoolPointer(1)
    val smallCapsB = new BoolPointer(1)
    val pointSizeB = new IntPointer(1L)
    val fontIdB = new IntPointer(1L)
    ri.WordFontAttributes(boldB, italicB, underlinedB, monospaceB, serifB, smallCapsB, pointSizeB, fontIdB)
    pointSizeB.get(0)
  }

  /**
   * Runs layout analysis only, without recognition, and turns each box at the given level into a
   * Rectangle whose width is x2 - x1 and height is y2 - y1.
   */
  def getSegmentedRegionsWithResolution(bi: BufferedImage, level: Int, resolution: Option[Int] = None): List[Rectangle] = {

    api.Init(dataPath, language, ocrEngineMode)
    resolution.foreach(v => {
      api.SetVariable("user_defined_dpi", v.toString)
    })
    api.SetPageSegMode(pageSegMode)

    setImageGreyScale(bi)
    api.AnalyseLayout()

    val x1 = new IntPointer(1L)
    val y1 = new IntPointer(1L)
    val x2 = new IntPointer(1L)
    val y2 = new IntPointer(1L)

    val resultIterator = new ResultIteratorWrapper(api.GetIterator(), level)

    val regions = resultIterator.map(iter => {
      iter.BoundingBox(level, x1, y1, x2, y2)
      new Rectangle(x1.get(), y1.get(), x2.get() - x1.get(), y2.get() - y1.get())
    })

    api.End()
    regions
  }

  /**
   * Builds hOCR for the requested rectangle of a grayscale copy of the image, with page number 0.
   */
  override def hocr(bi: BufferedImage, rect: Rectangle, level: Int,
           resolution: Option[Int], tesseractParams: Array[String] = Array.empty[String]): String = {

    logger.debug("Start OCR")

    api.Init(dataPath, language, ocrEngineMode)
    resolution.foreach(v => {
      api.SetVariable("user_defined_dpi", v.toString)
    })
    tesseractParams.foreach(v => {
      val pair = v.split("=")
      api.SetVariable(pair.head, pair.last)
    })
    api.SetPageSegMode(pageSegMode)

    logger.debug("OCR: set image")
    setImageGreyScale(bi)
    // Limits recognition to the requested part of the image.
    api.SetRectangle(rect.x, rect.y, rect.width, rect.height)

    // Get OCR result
    val monitor = new ETEXT_DESC()

    val hocr = api.GetHOCRText(monitor, 0)
    val stringHocr = hocr.getString()

    api.Clear()
    api.End()
    // Frees the native monitor and the hOCR text after the Java string has been copied out.
    monitor.deallocate()
    hocr.deallocate()

    stringHocr
  }

  /**
   * Sets the image once, then recognises each rectangle in turn, so the output holds one string
   * per input rectangle in the same order.
   */
  def doRegionsOCR(bi: BufferedImage, rect: Seq[Rectangle], resolution: Option[Int] = None,
                   tesseractParams: Array[String] = Array.empty[String]): Seq[String] = {

    logger.debug("Start OCR")

    api.Init(dataPath, language, ocrEngineMode)
    resolution.foreach(v => {
      api.SetVariable("user_defined_dpi", v.toString)
    })
    tesseractParams.foreach(v => {
      val pair = v.split("=")
      api.SetVariable(pair.head, pair.last)
    })
    api.SetPageSegMode(pageSegMode)

    logger.debug("OCR: set image")
    setImageGreyScale(bi)

    logger.debug("OCR: recognize")
    val result = rect.map { r =>
      api.SetRectangle(r.x, r.y, r.width, r.height)
      // Recognises the rectangle that was just set and returns its text.
      val symbolPointer = api.GetUTF8Text
      val string = symbolPointer.getString(Native.getDefaultStringEncoding())
      TessDeleteText(symbolPointer)
      string
    }

    api.Clear()
    api.End()
    result
  }

  /**
   * Initialises with TessBaseAPIInit3, so the ocrEngineMode and pageSegMode fields are not applied
   * here. The image round-trips through a temporary PNG that Leptonica reads, the PDF renderer
   * writes into a new temporary directory, and the resulting bytes are returned.
   */
  def doPdfOCR(bi: BufferedImage, resolution: Option[Int] = None,
               tesseractParams: Array[String] = Array.empty[String]): Array[Byte] = {

    TessBaseAPIInit3(api, dataPath, language)

    resolution.foreach(v => {
      TessBaseAPISetVariable(api, "user_defined_dpi", v.toString)
    })
    tesseractParams.foreach(v => {
      val pair = v.split("=")
      TessBaseAPISetVariable(api, pair.head, pair.last)
    })

    val tmpFilePath = Files.createTempFile("spark_ocr", ".png")
    val tmpFile = tmpFilePath.toAbsolutePath.toString
    val fileout = new File(tmpFile)
    ImageIO.write(bi, "png", fileout)

    val image = pixRead(tmpFile)

    val tmpNoPrefix = Files.createTempDirectory(null)

    // Enables PDF output for the page processed below.
    TessBaseAPISetVariable(api, "tessedit_create_pdf", "T")
    val outputFile = Paths.get(tmpNoPrefix.toString, "tmpoutput")
    val renderer = TessPDFRendererCreate(outputFile.toString, dataPath, false)
    TessResultRendererBeginDocument(renderer, dataPath)
    TessBaseAPIProcessPage(api, image, 0, tmpFile, null, 0, renderer)
    TessResultRendererEndDocument(renderer)
    pixDestroy(image)
    TessDeleteResultRenderer(renderer)

    // The renderer writes to its base name plus ".pdf", so the output is read from that sibling
    // path before both temporary files are deleted.
    val outputFilePath = outputFile.resolveSibling(outputFile.getFileName + ".pdf")
    val outputBytes = Files.readAllBytes(outputFilePath)
    Files.deleteIfExists(outputFilePath)
    Files.deleteIfExists(tmpFilePath)
    api.Clear()
    api.End()

    outputBytes
  }
}
