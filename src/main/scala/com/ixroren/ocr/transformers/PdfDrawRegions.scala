/*
 * A Spark ML transformer that reads PDF bytes and a column of region rows, strokes a red rectangle
 * onto the right page for each region with a page index above -1, and outputs the re-saved PDF
 * bytes. The transform method makes sure an exception column exists and runs transformUDF on each
 * row. The UDF returns a struct of the new bytes and the accumulated exception text, which is then
 * flattened into the output column plus a replacement exception column. Errors inside the UDF do
 * not stop the job: the output is null and the exception text grows instead.
 */
package com.ixroren.ocr.transformers

import com.ixroren.license.Licensed
import com.ixroren.ocr.schema.Coordinate
import com.ixroren.ocr.transformers.param.HasInputValidator
import org.apache.commons.io.output.ByteArrayOutputStream
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.{IntParam, Param, ParamMap}
import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import org.apache.spark.ml.util.{DefaultParamsReadable, DefaultParamsWritable, Identifiable}
import org.apache.spark.sql.{DataFrame, Dataset, Row}
import org.apache.spark.sql.functions.{array, col, explode, lit, udf}
import org.apache.spark.sql.types.{BinaryType, StringType, StructField, StructType}
import org.apache.pdfbox.pdmodel.{PDDocument, PDPageContentStream}
import java.awt.Color
import java.io.{PrintWriter, StringWriter}

import scala.util.{Failure, Success, Try}

class PdfDrawRegions(override val uid: String)
  extends Transformer
    with HasInputValidator
    with DefaultParamsWritable
    with HasInputCol
    with HasOutputCol
    with Licensed {

  def this() = this(Identifiable.randomUID("PDF_DRAW_REGIONS"))

  final val lineWidth = new IntParam(this, "lineWidth", "Line width for draw rectangles.")
  final val inputRegionsCol = new Param[String](this, "inputRegionsCol", "Input column which contain regions.")
  final val originCol = new Param[String](this, "originCol", "Input column name with original path of file.")

  setDefault(
    inputCol -> "content",
    outputCol -> "pdf_regions",
    inputRegionsCol -> "region",
    lineWidth -> 1,
    originCol -> "path")

  def setLineWidth(value: Int) : this.type = set(lineWidth, value)
  def setInputRegionsCol(value: String): this.type = set(inputRegionsCol, value)
  def setOriginCol(value: String): this.type = set(originCol, value)

  /**
   * Field order must match the (bytes, exception) tuple that transformUDF returns.
   */
  protected def outputDataType = new StructType()
    .add($(outputCol), BinaryType)
    .add("exception", StringType)

  override def transformSchema(schema: StructType): StructType = {
    // An exception column already in the input is replaced by the one at the end.
    StructType(schema.filterNot(_.name == "exception"))
      .add(StructField($(outputCol), BinaryType, false))
      .add("exception", StringType)
  }

  private def drawRectangles(doc: PDDocument, coordinates: Seq[Coordinate]): Unit = {
    // Regions with page -1 are dropped, and the rest are grouped so that one content stream is
    // opened per page, in ascending page order. PDFBox page indexes start at zero, and an index
    // past the last page throws, which the Try in transformUDF catches.
    val pagedCoordinates = coordinates.filter(_.page > -1).groupBy(_.page)

    for (pageIndex <- pagedCoordinates.keys.toArray.sorted) {
      log.info(s"Process page: ${pageIndex}")

      // APPEND keeps the existing page content and draws over it, and false leaves the appended
      // stream uncompressed.
      val contentStream = new PDPageContentStream(
        doc,
        doc.getPage(pageIndex),
        PDPageContentStream.AppendMode.APPEND,
        false)

      contentStream.setStrokingColor(Color.RED)
      contentStream.setLineWidth($(lineWidth))

      for (coord <- pagedCoordinates(pageIndex)) {
        if (coord.page > -1) {
          contentStream.addRect(
            coord.x,
            coord.y,
            coord.width,
            coord.height
          )
          contentStream.stroke()
        }
      }
      // The stream has to be closed before the document is saved, or the drawing is not written.
      contentStream.close()
    }
  }

  def transformUDF = udf( (content: Array[Byte], regions: Seq[Row], exception: String) => {

    logInfo("Run Draw Regions")

    val tryDoc = Try {
      val pdfDoc = PDDocument.load(content)
      val numPages = pdfDoc.getNumberOfPages
      log.info(s"Number of pages ${numPages}")
      // If the PDF has no pages, this throws IllegalArgumentException, which the Try catches.
      require(numPages >= 1, "pdf input stream cannot be empty")

      val coordinates = regions.map(row => Coordinate(row))

      drawRectangles(pdfDoc, coordinates)

      val byteArrayOutputStream = new ByteArrayOutputStream()
      pdfDoc.save(byteArrayOutputStream)

      pdfDoc.close()
      byteArrayOutputStream.toByteArray
    }

    // When content is null, loading fails and the incoming exception text passes through
    // unchanged. Other failures append uid and message to it with no separator, so "" becomes
    // "<uid>: <message>".
    tryDoc match {
      case Failure(e: Throwable) if content == null =>
        (null, exception)
      case Failure(e: Throwable) =>
        log.error(s"Error during draw regions to pdf")
        log.error(e.getMessage)
        val sw = new StringWriter
        e.printStackTrace(new PrintWriter(sw))
        log.error(sw.toString)
        (null, exception + s"${this.uid}: ${e.getMessage}")
      case Success(value: Array[Byte]) if value == null =>
        (null, exception + s"${this.uid}: Error during drawing regions.")
      case Success(value: Array[Byte]) =>
        (value, exception)
    }

  }, outputDataType)

  override def transform(df: Dataset[_]): DataFrame = {

    validateInputCol(df.schema, $(inputCol), BinaryType)

    val dfWithException =
      // The input is kept as it is when it already has an exception column. Otherwise an
      // empty-string column is added, so the UDF always gets a non-null starting text.
      Some(df)
        .filter(d => d.columns.exists(_ == "exception"))
        .getOrElse(df.withColumn("exception", lit("")))

    // The old exception column is left out here, and tmp_result.* adds the output column and the
    // new exception last, matching transformSchema.
    val selCols = dfWithException.columns.filterNot(_ == "exception") :+ "tmp_result.*"

    // the UDF returns a struct, expanded into the output and exception columns
    dfWithException
      .withColumn(
        "tmp_result",
        explode(array(transformUDF(
          df.col($(inputCol)),
          df.col($(inputRegionsCol)),
          col("exception"))))
      )
      .select(selCols.map(col):_*)
  }

  /**
   * Makes a copy with the same uid and param values, and applies any extra params on top.
   */
  override def copy(extra: ParamMap): PdfDrawRegions = {
    defaultCopy(extra)
  }

}

/**
 * Companion used to load saved instances. It reads back the params written by
 * DefaultParamsWritable.
 */
object PdfDrawRegions extends DefaultParamsReadable[PdfDrawRegions] with Serializable {
  override def load(path: String): PdfDrawRegions = super.load(path)
}
