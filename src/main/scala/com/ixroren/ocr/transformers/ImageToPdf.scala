/*
 * Turns a DataFrame of page images into one PDF per origin path. `transform` checks the licence
 * scope and the schema, then groups rows by the origin column. Within each group it orders the
 * images by page number and passes them, with the group's joined exception text, to a UDF. The UDF
 * draws each image as a JPEG page and saves the document to bytes. The result keeps the origin
 * plus the PDF bytes and exception text; on failure the PDF is null and the error is appended to
 * the exception text.
 */
package com.ixroren.ocr.transformers

import com.ixroren.ocr.schema.Image
import com.ixroren.ocr.transformers.param.HasInputValidator
import com.ixroren.license.Licensed
import com.ixroren.license.scopes.Scopes
import org.apache.commons.io.output.ByteArrayOutputStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory
import org.apache.pdfbox.pdmodel.{PDDocument, PDPage, PDPageContentStream}
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param._
import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import org.apache.spark.ml.util.{DefaultParamsReadable, DefaultParamsWritable, Identifiable}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{BinaryType, IntegerType, StringType, StructType}
import org.apache.spark.sql.{DataFrame, Dataset, Row}

import scala.util.{Failure, Success, Try}

class ImageToPdf(override val uid: String) extends Transformer
  with HasInputValidator
  with DefaultParamsWritable
  with HasInputCol
  with HasOutputCol
  with Licensed {
  def this() = this(Identifiable.randomUID("IMAGE_TO_PDF_TRANSFORMER"))

  override def copy(extra: ParamMap): ImageToPdf = defaultCopy(extra)

  /**
   * The UDF returns a (bytes, exception) tuple that fills these two fields in order, so reordering
   * them would swap the values.
   */
  protected def outputDataType: StructType = new StructType()
    .add($(outputCol), BinaryType)
    .add("exception", StringType)

  override def transformSchema(schema: StructType): StructType = {
    // Fails before any aggregation if the image, page number or origin column is missing or has
    // the wrong type.
    validateInputCol(schema, $(inputCol), Image.columnSchema)
    validateInputCol(schema, $(pageNumCol), IntegerType)
    validateInputCol(schema, $(originCol), StringType)
    // One row per origin: its path, then the PDF (null on failure) and the exception text.
    StructType(schema($(originCol)) +: outputDataType.fields)
  }

  final val pageNumCol = new Param[String](this, "pageNumCol", "Page number input column name.")
  final val originCol = new Param[String](this, "originCol", "Input column name with original path of file.")

  def setPageNumCol(value: String): this.type = set(pageNumCol, value)

  def setInputCol(value: String): this.type = set(inputCol, value)

  def setOutputCol(value: String): this.type = set(outputCol, value)

  def setOriginCol(value: String): this.type = set(originCol, value)

  setDefault(inputCol -> "image", outputCol -> "content", pageNumCol -> "pagenum", originCol -> "path")

  /**
   * Each image becomes one page whose size equals the image width and height, with the image drawn
   * at the page's lower-left corner. Rows with a null image are left out before this, so a group
   * can arrive with an empty list.
   */
  protected def transformUDF: UserDefinedFunction = udf((images: Seq[Row], exception: String) => {

    Try {
      val pdf: PDDocument = new PDDocument()
      images.foreach(img => {
        val image: Image = Image(img)
        val page: PDPage = new PDPage(new PDRectangle(image.width, image.height))
        val imgObject = JPEGFactory.createFromImage(pdf, image.getAsBufferedImage)
        val contentStream: PDPageContentStream = new PDPageContentStream(pdf, page)
        contentStream.drawImage(imgObject, 0, 0)
        contentStream.close()
        pdf.addPage(page)
      })
      val byteArrayOutputStream: ByteArrayOutputStream = new ByteArrayOutputStream()
      pdf.save(byteArrayOutputStream)
      pdf.close()
      byteArrayOutputStream.toByteArray
    } match {
      // The uid and error message are appended with no separator, so an empty incoming text
      // becomes "<uid>:<message>".
      case Failure(e) => (null, exception + s"${uid}:${e.getMessage}")
      case Success(content) => (content, exception)
    }
  }, outputDataType)

  /**
   * Runs the licence check before schema validation, so an unlicensed session fails even on a
   * valid input.
   */
  def transform(df: Dataset[_]): DataFrame = {
    checkValidScopeAndEnvironment(Scopes.ocrInference, Some(df.sparkSession))
    transformSchema(df.schema)

    // Adds an empty exception column when the input has none
    val dfWithException = Some(df)
      .filter( d => d.columns.contains("exception"))
      .getOrElse( df.withColumn("exception", lit("")))

    // Builds one PDF per distinct origin value; pages follow pageNumCol, and each group's
    // exception texts are joined with no separator.
    dfWithException
      .groupBy($(originCol))
      .agg(sort_array(collect_list(when(col($(inputCol)).isNotNull, struct($(pageNumCol), $(inputCol)))))
          .getField($(inputCol)).as("images"),
        concat_ws("", collect_list("exception")).as("exception"))
      .select(col("*"), transformUDF(col("images"), col("exception")).as("tmp_result"))
      .select(col($(originCol)), col("tmp_result.*"))
  }

}

/**
 * Lets a saved transformer, with its column params, be read back from disk.
 */
object ImageToPdf extends DefaultParamsReadable[ImageToPdf] with Serializable {
  override def load(path: String): ImageToPdf = super.load(path)
}
