/*
 * Spark ML transformer that turns a binary PDF column into rendered page images, normally one
 * output row per page. When splitNumBatch is non-zero, splitPDF first cuts each PDF into
 * sub-documents of page batches, which are exploded into rows (optionally repartitioned).
 * transformUDF then renders each document or batch and is exploded again, with page numbers offset
 * by the batch's first page. Rendering is skipped when the fallback text column already holds
 * enough characters. Failures do not abort the job: they add a row with a null payload and append
 * "uid:message" to the "exception" column.
 */
package com.ixroren.ocr.transformers

import com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi
import com.ixroren.license.Licensed
import com.ixroren.license.scopes.Scopes
import com.ixroren.ocr.SplittingStrategy.{
  FIXED_NUMBER_OF_PARTITIONS,
  FIXED_SIZE_OF_PARTITION
}
import com.ixroren.ocr.schema.Image
import com.ixroren.ocr.transformers.param.{
  HasImageType,
  HasInputValidator,
  HasKeepInput
}
import org.apache.pdfbox.io.MemoryUsageSetting
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import org.apache.spark.ml.param._
import org.apache.spark.ml.util.{DefaultParamsReadable, DefaultParamsWritable, Identifiable}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.{col, lit, posexplode_outer, udf}
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Dataset}

import java.awt.{Color, Graphics2D}
import java.awt.image.BufferedImage
import javax.imageio.spi.IIORegistry
import scala.util.{Failure, Success, Try}

case class Res(content: Array[Byte], exception: String, path: String)

class PdfToImage(override val uid: String)
    extends Transformer
    with HasInputValidator
    with DefaultParamsWritable
    with HasInputCol
    with HasOutputCol
    with HasImageType
    with HasKeepInput
    with Licensed {

  /**
   * Auxiliary constructor giving a random uid with the PDF_TO_IMAGE_TRANSFORMER prefix, which is
   * also the prefix written into exception messages.
   */
  def this() = this(Identifiable.randomUID("PDF_TO_IMAGE_TRANSFORMER"))

  final val pageNumCol = new Param[String](this, "pageNumCol", "Page number output column name.")
  final val documentNumCol = new Param[String](this, "documentNumCol", "Document number output column name.")
  /**
   * Zero disables splitting in transform. Otherwise splittingStategy decides whether it means
   * pages per batch or number of batches, and transformSchema caps it at MAX_SPLIT_BATCH.
   */
  final val splitNumBatch = new IntParam(this, "splitNumBatch", "Group Document page By batch.")
  final val splitPage =
    new BooleanParam(this, "splitPage", "Enable/disable spliting per page.")
  final val originCol =
    new Param[String](this, "originCol", "Input column name with original path of file.")
  final val fallBackCol = new Param[String](
    this,
    "fallBackCol",
    "Column name with parsed text using another method.")
  final val minSizeBeforeFallback = new IntParam(
    this,
    "minSizeBeforeFallback",
    "Specifies a threshold, in number of characters," +
      " below which the default method is no longer applied giving place to the fallback method.")
  final val resolution = new IntParam(this, "resolution", "Output image resolution.")
  final val partitionNum = new IntParam(this, "partitionNum", "Number of partitions.")
  final val binarization = new BooleanParam(this, "binarization", "Enable/disable binarization.")
  final val binarizationParams = new StringArrayParam(
    this,
    "binarizationParams",
    "Array of Binarization params in key=value format.")
  final val partitionNumAfterSplit =
    new IntParam(this, "partitionNumAfterSplit", "Number of partitions after splitting pages.")

  final val splittingStategy = new IntParam(this, "splittingStategy", "Splitting strategy.")

  val MAX_SPLIT_BATCH = 100

  def setPageNumCol(value: String): this.type = set(this.pageNumCol, value)

  def setSplitPage(value: Boolean): this.type = set(splitPage, value)

  def setBinarization(value: Boolean): this.type = set(binarization, value)

  def setSplitNumBatch(value: Int): this.type = set(splitNumBatch, value)

  def setOriginCol(value: String): this.type = set(originCol, value)

  /** Input column name with binary content of PDF file
    * @group setParam
    */
  def setInputCol(value: String): this.type = set(inputCol, value)

  /** Output column name with Image structure
    * @group setParam
    */
  def setOutputCol(value: String): this.type = set(outputCol, value)

  /** Specifies a threshold, in number of characters, below which the default method is no longer
    * applied giving place to the fallback method.
    *
    * @group setParam
    */
  def setMinSizeBeforeFallback(value: Int): this.type = set(minSizeBeforeFallback, value)

  /** Column name with parsed text using another method.
    *
    * @group setParam
    */
  def setFallBackCol(value: String): this.type = set(fallBackCol, value)

  /** Output image resolution
    * @group setParam
    */
  def setResolution(value: Int): this.type = set(resolution, value)

  /** Number of partitions
    * @group setParam
    */
  def setPartitionNum(value: Int): this.type = set(partitionNum, value)

  /** Number of partitions after splitting pages
    * @group setParam
    */
  def setPartitionNumAfterSplit(value: Int): this.type = set(partitionNumAfterSplit, value)

  def setBinarizationParams(value: Array[String]): this.type = {
    // Every entry must split on "=" into exactly two parts. "method=x" passes, while "a", "a=b=c"
    // and "a=" are rejected, because Java's split drops the trailing empty string.
    require(value.map(_.split("=").length).forall(_ == 2))
    set(binarizationParams, value)
  }

  def setSplittingStategy(value: Int): this.type = set(splittingStategy, value)

  // By default splitting is off, each page becomes its own grayscale image at 300 DPI, and a
  // document is rendered only when its text column has fewer than 10 characters.
  setDefault(
    keepInput -> false,
    inputCol -> "content",
    originCol -> "path",
    pageNumCol -> "pagenum",
    documentNumCol -> "documentnum",
    outputCol -> "image",
    splitNumBatch -> 0,
    partitionNum -> 0,
    partitionNumAfterSplit -> 0,
    splitPage -> true,
    fallBackCol -> "text",
    minSizeBeforeFallback -> 10,
    resolution -> 300,
    imageType -> BufferedImage.TYPE_BYTE_GRAY,
    binarization -> false,
    binarizationParams -> Array.empty[String],
    splittingStategy -> FIXED_SIZE_OF_PARTITION)

  override def copy(extra: ParamMap): PdfToImage = defaultCopy(extra)

  /**
   * Fails fast on wrong input column types or an oversized split count before any Spark job runs;
   * transform calls it first for that reason.
   */
  override def transformSchema(schema: StructType): StructType = {
    validateInputCol(schema, $(inputCol), BinaryType)
    validateInputCol(schema, $(originCol), StringType)
    require(
      $(splitNumBatch) <= MAX_SPLIT_BATCH,
      s"Number of Batch to Split PDF document cannot exceed $MAX_SPLIT_BATCH")
    schema
      .add(StructField($(outputCol), Image.columnSchema, nullable = false))
      .add(StructField($(pageNumCol), IntegerType, nullable = false))
  }

  /**
   * Element type of transformUDF's array. The (Image, Int, String) tuples map onto these fields by
   * position, so their order must match.
   */
  protected def outputDataType =
    new StructType()
      .add($(outputCol), Image.columnSchema)
      .add("total_pages_tmp", IntegerType)
      .add("exception", StringType)

  /**
   * Stacks the images vertically, left-aligned. Pages of 100x200 and 120x150 give a 120x350
   * canvas, and the 20-pixel strip beside the narrower page is never drawn. The sequence must be
   * non-empty, since max on an empty Seq throws.
   */
  def mergeImages(images: Seq[BufferedImage]): BufferedImage = {
    val maxWidth = images.map(_.getWidth).max
    val totalHeight = images.map(_.getHeight).sum
    val combined = new BufferedImage(maxWidth, totalHeight, $(imageType))

    val g2d: Graphics2D = combined.createGraphics()
    var currentY = 0

    for (chunk <- images) {
      // The white background colour fills any transparent pixels of the page while it is drawn.
      g2d.drawImage(chunk, 0, currentY, Color.WHITE, null)
      currentY += chunk.getHeight
    }

    g2d.dispose()
    combined
  }

  /**
   * For each PDF, returns (sub-PDF bytes, zero-based first page, page count of the whole document,
   * incoming exception) per batch. The element order matches intermediateDataOutput.
   */
  protected def splitPDF: UserDefinedFunction = udf(
    (path: String, content: Array[Byte], exception: String) =>
      {
        log.info("Run Split pdf document")
        val imagesTry = Try {

          val pdf: PDDocument =
            // An empty password, and temp-file-only buffering so large PDFs are not held fully on
            // the heap.
            PDDocument.load(content, "", null, null, MemoryUsageSetting.setupTempFileOnly())

          pdf.setResourceCache(new DoNothingCache)

          val numPages = pdf.getNumberOfPages

          import java.io.ByteArrayOutputStream
          val out = new ByteArrayOutputStream()

          // FIXED_NUMBER_OF_PARTITIONS is a ceiling division. With 10 pages and 3 batches: 10/3=3,
          // and 3*3<10 gives 4, so batches of 4, 4 and 2 pages. With 2 pages and 3 batches the
          // size is max(0,1)=1, so only 2 batches result.
          val batchSize: Int = $(splittingStategy) match {
            case FIXED_NUMBER_OF_PARTITIONS =>
              var partitionSize = Math.max(numPages / $(splitNumBatch), 1)
              partitionSize =
                if (partitionSize * $(splitNumBatch) < numPages) partitionSize + 1 else partitionSize
              partitionSize
            // The value is used directly as pages per batch. A step of zero would make Range
            // throw, which transform avoids by only splitting when splitNumBatch is non-zero.
            case FIXED_SIZE_OF_PARTITION => $(splitNumBatch)
            case _ => throw new Exception(s"$splittingStategy is wrong Splitting Strategy.")
          }

          // Batches start at 0, batchSize, 2*batchSize and so on, and the inner range is clamped
          // to numPages so the last batch may be shorter.
          val result = Range(0, numPages, batchSize).map(pagenum => {
            // One stream is shared by all batches, so it is cleared before each save. toByteArray
            // then hands each batch its own copy.
            out.reset()
            val outputDocument = {
              new PDDocument(MemoryUsageSetting.setupTempFileOnly())
            }

            Range(
              pagenum,
              Math.min(numPages, pagenum + batchSize)).foreach(p => {
              log.info("PdfToImage: Extract page: " + p)
              outputDocument.importPage(pdf.getPage(p))
            })

            outputDocument.save(out)
            outputDocument.close()
            (out.toByteArray, pagenum, numPages, exception)

          })
          pdf.close()
          result
        }

        (Option(imagesTry).getOrElse(Try(Seq(null)))) match {
          // A single placeholder entry keeps the document's row alive downstream, with null
          // content, zero pages and the error appended to the existing exception text.
          case Failure(e) =>
            log.error(s"Found a problem trying to split file $path because of ${e.getMessage}")
            Seq((null, 0, 0, exception + s"$uid:${e.getMessage}" ))

          case Success(content) =>
            content
        }

      },
    ArrayType(intermediateDataOutput))

  /**
   * The binary field carries inputCol's name. After "tmp_content_split.*" is expanded, the sub-PDF
   * takes the place of the original input column, which selColsSplit filters out, and likewise for
   * "exception".
   */
  private def intermediateDataOutput: StructType = {
    new StructType()
      .add($(inputCol), BinaryType)
      .add("first_page", IntegerType)
      .add("total_pages", IntegerType)
      .add("exception", StringType)
  }

  /**
   * Renders one PDF (or batch) into an array of (image, page count, exception). Any error,
   * including a bad binarization value or an empty document, becomes a single failure entry.
   */
  protected def transformUDF: UserDefinedFunction = udf(
    (path: String, content: Array[Byte], text: String, exception: String) =>
      {
        log.info("Run PdfToImage")
        // Register the JPEG2000 image reader
        val jpeg2000ReaderSpi = new J2KImageReaderSpi
        // Registration happens inside the UDF, so it runs on the executors that do the rendering,
        // once per call.
        IIORegistry.getDefaultInstance().registerServiceProvider(jpeg2000ReaderSpi)

        // A null text counts as length 0, so the document is rendered.
        val textSize = Option(text).getOrElse("").length

        // With the default threshold of 10, a 5-character text leads to rendering. A 20-character
        // text yields Seq(null), so posexplode_outer emits one row with a null image struct.
        val result = if (textSize < $(minSizeBeforeFallback)) {
          Try(PDDocument.load(content, "", null, null, MemoryUsageSetting.setupTempFileOnly())).map(pdfDoc => {
            pdfDoc.setResourceCache(new DoNothingCache)
            val numPages = pdfDoc.getNumberOfPages
            log.info(s"Number of pages $numPages")
            // Thrown inside Try.map, so a zero-page PDF ends up in the Failure branch rather than
            // escaping the UDF.
            require(numPages >= 1, "pdf input stream cannot be empty")

            val pages = getImageFromPDF(pdfDoc, 0, numPages, path, exception)

            log.debug("PdfToImage: Close pdf")
            pdfDoc.close()
            pages

          })
        } else Try(Seq(null))

        (result) match {
          case Failure(e) =>
            log.error(s"Found a problem trying to open file $path because of ${e.getMessage}")
            val sw = new java.io.StringWriter
            val pw = new java.io.PrintWriter(sw)
            e.printStackTrace(pw)
            log.error(sw.toString)
            log.error(result.toString)

            // Same shape as a success entry: null image, 0 pages, and the error appended after the
            // incoming exception text.
            Seq((null, 0, exception + s"$uid:${e.getMessage}" ))
          case Success(content) =>
            content
        }
      },
    ArrayType(outputDataType))

  /**
   * The by-name document and the lazy renderer mean the document is first touched when a page is
   * rendered. endPage is reported as the page count of each tuple.
   */
  def getImageFromPDF(
      document: => PDDocument,
      startPage: Int,
      endPage: Int,
      path: String,
      exception: String): Seq[(Image, Int, String)] = {

    val binarizer = new ImageAdaptiveBinarizer()
    $(binarizationParams).foreach(i => {
      val pair = i.split("=")
      // Only "method" keeps a string value. Every other value must parse as Float, or
      // NumberFormatException is thrown, which the caller's Try turns into a failure row.
      val v = if (pair.head == "method") pair.last else pair.last.toFloat
      binarizer.setParam(pair.head, v)
    })

    lazy val pdfRenderer = new PDFRenderer(document)

    // Renders at the configured DPI, converts to BGR when that image type was requested, then
    // binarizes only if binarization is true.
    def renderPage(numPage: Int) = {
      val bi = toBGR(
        pdfRenderer.renderImageWithDPI(numPage, $(resolution), getPdfBoxImageType()))
      Option($(binarization))
        .filter(b => b)
        .map(_ => {
          binarizer.transformImage(bi)
        })
        .getOrElse(bi)
    }

    // splitPage yields one tuple per page, while otherwise all pages are merged into a single tall
    // image with one tuple.
    if ($(splitPage)) Range(startPage, endPage).map(numPage => {
      (Image(path, renderPage(numPage), $(resolution)), endPage, exception)
    })
    else {
      val images = Range(startPage, endPage).map(renderPage)
      Seq((Image(path, mergeImages(images), $(resolution)), endPage, exception))
    }

  }

  /**
   * Only TYPE_3BYTE_BGR triggers a redraw into a new buffer. Every other type returns the rendered
   * image unchanged.
   */
  private def toBGR(bi: BufferedImage) = {
    if (getImageType() == BufferedImage.TYPE_3BYTE_BGR) {
      val out = new BufferedImage(bi.getWidth, bi.getHeight, BufferedImage.TYPE_3BYTE_BGR)
      val graphics = out.createGraphics()
      graphics.drawImage(bi, 0, 0, bi.getWidth, bi.getHeight, null)
      graphics.dispose()
      out
    } else bi
  }

  /**
    * Executes transformers computations on input dataset
    * @param df
    *   Input dataset
    * @return
    *   transformed dataset
    */
  override def transform(df: Dataset[_]): DataFrame = {
    // The license check runs before any schema validation or Spark work.
    checkValidScopeAndEnvironment(Scopes.ocrInference, Some(df.sparkSession))
    transformSchema(df.schema)

    // When the fallback column is missing, an empty literal makes every text length 0, so every
    // document is rendered.
    val textCol = if (df.columns.contains($(fallBackCol))) {
      df($(fallBackCol))
    } else lit("").as($(fallBackCol))

    // An existing page number column is dropped, so that the new one is the only one. The later
    // selects filter out pageNumCol too.
    val dfWithException = Some(df.drop($(pageNumCol)))
      .filter(_ => df.columns.contains("exception"))
      .getOrElse({
        df.drop($(pageNumCol)).withColumn("exception", lit("")) // Initialize an empty column "exception" if it doesn't exist
      })

    // Split branch: PDF, then batches, then pages.
    if ($(splitNumBatch) != 0) {

      // Original columns are kept except those that the exploded struct re-supplies (input,
      // exception) and the page number. The posexplode position becomes documentNumCol, the
      // zero-based batch index.
      val selColsSplit = dfWithException.columns
        .filterNot(_ == "exception")
        .filterNot(_ == $(pageNumCol))
        .filterNot(_ == $(inputCol))
        .map(col) ++ Array(
        col("tmp_content_split.*"),
        col($(documentNumCol))
      )

      val intermediateRet = {
        val res = dfWithException
          .select(
            col("*"),
            posexplode_outer(splitPDF(df.col($(originCol)), df.col($(inputCol)), dfWithException.col("exception")))
              .as(Seq($(documentNumCol), "tmp_content_split")))
          .select(selColsSplit: _*)
        // Repartitioning after the explode lets batches of one large PDF be rendered by different
        // tasks.
        $(partitionNumAfterSplit) match {
          case 0 => res
          case n => res.repartition(n)
        }
      }

      // The exception column here is replaced by the one inside tmp_result, which carries the
      // earlier text plus any rendering error.
      val selCols = intermediateRet.columns
        .filterNot(_ == "tmp_content_split")
        .filterNot(_ == "exception")
        .filterNot(_ == $(pageNumCol))
        .filterNot(_ == $(documentNumCol))
        .filterNot(c => c == $(inputCol) && !$(keepInput))
        .map(col) ++
        Array(
          col("tmp_result.*"),
          col($(pageNumCol)),
          col($(documentNumCol))
        )

      val result = intermediateRet
        .select(intermediateRet.columns
          .filterNot(_ == $(inputCol) && !$(keepInput))
          .map(col) :+
          posexplode_outer(
            transformUDF(
              intermediateRet.col($(originCol)),
              intermediateRet.col($(inputCol)),
              textCol,
              intermediateRet.col("exception")
            ))
            .as(Seq($(pageNumCol), "tmp_result")): _*)
        .select(selCols: _*)

      // The page number becomes the batch's first page plus the position within it, both
      // zero-based. In a batch starting at 4, position 2 gives page 6. total_pages_tmp counts only
      // the batch, so it is dropped in favour of total_pages from the split step.
      val resultWithPageNumber = result
        .withColumn($(pageNumCol), col("first_page") + col($(pageNumCol)))
        .drop(result.col("total_pages_tmp"))
        .drop("first_page")

      $(partitionNum) match {
        case 0 => resultWithPageNumber
        case n => resultWithPageNumber.repartition(n)
      }
    } else {

      // Without splitting, every row is treated as a single document numbered by the constant "0".
      val intermediateRet = dfWithException.withColumn($(documentNumCol), lit("0"))
      val selCols = intermediateRet.columns
        .filterNot(_ == "tmp_content_split")
        .filterNot(_ == "exception")
        .filterNot(_ == $(pageNumCol))
        .filterNot(_ == $(documentNumCol))
        .filterNot(c => c == $(inputCol) && !$(keepInput))
        .map(col) ++
        Array(
          col("tmp_result.*"),
          col($(pageNumCol)),
          col($(documentNumCol))
        )

      // Here the whole PDF is rendered at once, so the page count from transformUDF is the
      // document's and is renamed to total_pages.
      val result = intermediateRet
        .select(intermediateRet.columns
          .filterNot(_ == $(inputCol) && !$(keepInput))
          .map(col) :+
          posexplode_outer(
            transformUDF(
              intermediateRet.col($(originCol)),
              intermediateRet.col($(inputCol)),
              textCol,
              intermediateRet.col("exception")
            ))
            .as(Seq($(pageNumCol), "tmp_result")): _*)
        .select(selCols: _*)
        .withColumnRenamed("total_pages_tmp", "total_pages")

      $(partitionNum) match {
        case 0 => result
        case n => result.repartition(n)
      }
    }

  }

}

/**
 * Companion that lets a saved transformer be restored with PdfToImage.load from its persisted
 * params.
 */
object PdfToImage extends DefaultParamsReadable[PdfToImage] with Serializable {
  override def load(path: String): PdfToImage = super.load(path) }
