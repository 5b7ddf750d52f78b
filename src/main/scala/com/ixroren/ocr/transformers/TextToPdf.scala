/*
 * Builds one PDF per document from per-page OCR rows in a Spark DataFrame. transform groups rows
 * by origin path and content, and gathers each page's position matrices, images and texts in
 * page-number order. It then runs a UDF that makes one PDFBox page per page entry. On that page,
 * every mapping's text is drawn at its position, rescaled from image pixels to page points. Errors
 * do not fail the job: the PDF becomes null and the error is added to the exception column.
 */
package com.ixroren.ocr.transformers

import com.ixroren.license.Licensed
import com.ixroren.ocr.schema.{Image, Mapping, PageMatrix}
import com.ixroren.ocr.transformers.param.HasInputValidator
import org.apache.commons.io.output.ByteArrayOutputStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding
import org.apache.pdfbox.pdmodel.{PDDocument, PDPage, PDPageContentStream}
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import org.apache.spark.ml.param.{Param, ParamMap}
import org.apache.spark.ml.util.{DefaultParamsReadable, DefaultParamsWritable, Identifiable}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.{col, collect_list, lit, sort_array, struct, udf, when}
import org.apache.spark.sql.types.{ArrayType, BinaryType, IntegerType, StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset, Row}

import scala.util.{Failure, Success, Try}

class TextToPdf(override val uid: String)
  extends Transformer
    with HasInputValidator
    with DefaultParamsWritable
    with HasInputCol
    with HasOutputCol
    with Licensed {

  /**
   * The random uid gets a fixed prefix; the failure branch also puts the uid in front of each
   * error message.
   */
  def this() = this(Identifiable.randomUID("TEXT_TO_PDF_TRANSFORMER"))

  /**
   * originCol and inputContent together form the grouping key, so each distinct pair gives one
   * PDF.
   */
  final val pageNumCol = new Param[String](this, "pageNumCol", "Page number input column name.")
  final val originCol = new Param[String](this, "originCol", "Input column name with original path of file.")
  final val inputImage = new Param[String](this, "inputImage", "Input column name with original image.")
  final val inputText = new Param[String](this, "inputText", "Input column name with recognized text.")
  final val inputContent = new Param[String](this, "inputContent", "Input column name with input content.")

  /**
   * Sets page size from the image: a 1600 px wide image at resolution 200 is 8 inches, so 8 * 80 =
   * 640 points wide.
   */
  val POINTS_PER_INCH = 80
  /**
   * Used only when a mapping's fontSize is zero or negative.
   */
  val PDF_FONT_SIZE = 12

  setDefault(
    inputCol -> "positions",
    inputImage -> "image",
    inputContent -> "content",
    outputCol -> "pdf",
    pageNumCol -> "pagenum",
    originCol -> "path",
    inputText -> "text"
  )

  override def copy(extra: ParamMap): TextToPdf = defaultCopy[TextToPdf](extra)

  override def transformSchema(schema: StructType): StructType = {
    // The type of inputText is not checked here. Reading it below with schema($(inputText)) throws
    // if that column is missing.
    validateInputCol(schema, $(inputCol), PageMatrix.dataType)
    validateInputCol(schema, $(inputImage), Image.columnSchema)
    validateInputCol(schema, $(pageNumCol), IntegerType)
    validateInputCol(schema, $(originCol), StringType)

    // One row per document: its path, its page texts in page order, then the PDF (null on failure)
    // and the exception text.
    StructType(Seq(schema($(originCol)),
      StructField($(inputText), ArrayType(schema($(inputText)).dataType), nullable = false)) ++ outputDataType.fields)
  }

  /** Page number column name. */
  def setPageNumCol(value: String): this.type = set(pageNumCol, value)

  /** Input column name with original path of file. */
  def setOriginCol(value: String): this.type = set(originCol, value)

  /** Input positions column name */
  def setInputCol(value: String): this.type = set(inputCol, value)

  /** Input image column name */
  def setInputImage(value: String): this.type = set(inputImage, value)

  /** Input content column name */
  def setInputContent(value: String): this.type = set(inputContent, value)

  /** Output pdf column name. */
  def setOutputCol(value: String): this.type = set(outputCol, value)

  /** Transformer function */
  def transform(df: Dataset[_]): DataFrame = {
    // Called only to validate the input columns; the returned schema is not used.
    transformSchema(df.schema)

    // create empty column if not exists
    val dfWithException = Some(df)
      .filter(_.columns.contains("exception"))
      .getOrElse(df.withColumn("exception", lit("")))

    // One output row per (origin, content) pair, pages in pageNumCol order. Page exceptions are
    // joined with no separator.
    dfWithException
      .groupBy($(originCol), $(inputContent))
      .agg(collectByPage($(inputCol)).as("pages"),
        collectByPage($(inputImage)).as("images"),
        collectByPage($(inputText)).as($(inputText)),
        org.apache.spark.sql.functions.concat_ws("", collect_list("exception")).as("exception"))
      .select(col("*"), transformUDF(col("pages"), col("images"), col("exception")).as("tmp_result"))
      .select(col($(originCol)), col($(inputText)), col("tmp_result.*"))
  }

  /** The non-null values of a column in each document, in pageNumCol order. */
  private def collectByPage(c: String) =
    // when without otherwise gives null for null values, and collect_list drops nulls. sort_array
    // orders the structs by their first field, the page number. So rows for pages 3, 1 and 2 give
    // values in the order 1, 2, 3.
    sort_array(collect_list(when(col(c).isNotNull, struct($(pageNumCol), c)))).getField(c)

  /** Build pdf documents */
  protected def transformUDF: UserDefinedFunction = {
    // Each element of pages is the list of PageMatrix rows for one page. images and pages are
    // matched by position in their sorted lists.
    udf((pages: Seq[Seq[Row]], images: Seq[Row], exception: String) => {
      Try {
        /** Create empty document */
        val pdf = new PDDocument()
        val pdfFont = PDType1Font.HELVETICA_BOLD

        /** process each page */
        for ((page, img) <- pages.zipAll(lift(images), Seq.empty, None)) {
          val (pdfPage, pageImage) = img match {
            case None => (new PDPage(), None)
            case Some(image) =>
              val im = Image(image)
              (new PDPage(new PDRectangle(
                im.width.toFloat / im.resolution * POINTS_PER_INCH,
                im.height.toFloat / im.resolution * POINTS_PER_INCH))
                , Some(im))
          }
          addPage(page, pdf, pdfPage, pageImage, pdfFont)
        }

        /** save pdf document to byte array */
        val byteArrayOutputStream = new ByteArrayOutputStream()
        pdf.save(byteArrayOutputStream)
        pdf.close()
        byteArrayOutputStream.toByteArray
      } match {
        // The new error is added after any earlier exception text as "uid:message", and the pdf
        // column is set to null.
        case Failure(e) => (null, exception + s"$uid:${e.getMessage}")
        case Success(content) => (content, exception)
      }
    }, outputDataType)
  }

  /**
   * These field names become top-level columns through the tmp_result.* expansion in transform.
   */
  protected def outputDataType: StructType = {
    new StructType()
      .add($(outputCol), BinaryType)
      .add("exception", StringType)
  }

  /**
   * Opens one content stream for the page and draws all mappings of all its PageMatrix rows. The
   * stream is closed before the page is added to the document.
   */
  private def addPage(page: Seq[Row], pdf: PDDocument, pdfPage: PDPage, image: Option[Image], pdfFont: PDType1Font): Unit = {
    val contentStream = new PDPageContentStream(pdf, pdfPage)

    for (mappingRow <- page) {
      val mappings = PageMatrix.fromRow(mappingRow)
      for (mapping <- mappings.mapping) {
        val coordXY = calculateCoords(image, mapping.x, mapping.y, pdfPage)
        populateContentStream(mapping, contentStream, coordXY._1, coordXY._2, pdfFont)
      }
    }

    contentStream.close()
    pdf.addPage(pdfPage)

  }

  /**
   * Each mapping gets its own text block at an absolute position, so mappings never depend on each
   * other's position.
   */
  private def populateContentStream(mapping: Mapping, contentStream: PDPageContentStream, tx: Float, ty: Float, pdfFont: PDType1Font): Unit = {

    contentStream.setFont(pdfFont, if (mapping.fontSize > 0) mapping.fontSize.toFloat else PDF_FONT_SIZE)
    contentStream.beginText()
    contentStream.newLineAtOffset(tx, ty)
    contentStream.showText(removeCtlSymbols(mapping.c))
    contentStream.endText()

  }

  /**
   * Removes control, format, private-use and unassigned characters. It then keeps only the
   * characters WinAnsiEncoding can encode, because showText with a standard Type 1 font rejects
   * any other glyph.
   */
  private def removeCtlSymbols(value: String): String = {
    val text = value.replaceAll("[\\p{Cntrl}\\p{Cc}\\p{Cf}\\p{Co}\\p{Cn}]", "")
    text.filter(WinAnsiEncoding.INSTANCE.contains(_))
  }

  /**
   * Scales pixels to points and flips y, since PDF y counts upward from the bottom. Example: a
   * 1600x2200 image on a 640x880 page gives a factor of 2.5, so pixel (400, 1000) becomes (160,
   * 880 - 400 = 480).
   */
  private def calculateCoords(image: Option[Image], tx: Float, ty: Float, pdPage: PDPage): (Float, Float) = {
    image match {
      case Some(image) =>
        val coefX = image.width / pdPage.getMediaBox().getWidth();
        val coefY = image.height / pdPage.getMediaBox().getHeight();
        (tx / coefX, pdPage.getMediaBox().getHeight() - ty / coefY)
      case _ =>
        (tx, ty)
    }
  }

  /**
   * Option(x) turns a null element into None, so it is handled like a missing image.
   */
  private def lift[A](a: Iterable[A]): Iterable[Option[A]] = {
    a.map(x => Option(x))
  }

}

/**
 * Companion object used to reload a transformer saved through DefaultParamsWritable.
 */
object TextToPdf extends DefaultParamsReadable[TextToPdf] with Serializable {
  override def load(path: String): TextToPdf = super.load(path)
}
