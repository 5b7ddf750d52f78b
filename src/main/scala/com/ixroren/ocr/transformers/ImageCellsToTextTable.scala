/*
 * Runs OCR separately on each table cell of an image and returns the text either as a table
 * structure with each cell's coordinates or as one CSV string. The cell rectangles come from a
 * separate column, nested as rows of cells, each cell holding candidate boxes of [x, y, width,
 * height]. The UDF turns those boxes into rectangles, OCRs them in row-major order, cuts the flat
 * text list back into rows and formats the result. The output format sets both the declared schema
 * and the value the UDF returns, so it must be set before transform runs. A failed row gets a null
 * result, and the uid and error message are appended to its exception text.
 */
package com.ixroren.ocr.transformers

import com.ixroren.license.Licensed
import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import java.awt.Rectangle
import java.io.{ByteArrayOutputStream, OutputStreamWriter, PrintWriter, StringWriter}

import com.ixroren.ocr.schema.{Coordinate, Image, TableContainer, TextChunkCoordinate}
import com.ixroren.ocr.{PageIteratorLevel, PageSegmentationMode, TableOutputFormat}
import com.univocity.parsers.csv.{CsvWriter, CsvWriterSettings}
import org.apache.spark.ml.param._
import org.apache.spark.ml.util.{DefaultParamsReadable, Identifiable}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset, Row}

import scala.util.{Failure, Success, Try}

class ImageCellsToTextTable(override val uid: String) extends ImageToText with HasInputCol with HasOutputCol with Licensed {

  def this() = this(Identifiable.randomUID("IMAGE_CELLS_TO_TEXT"))

  override def copy(extra: ParamMap): ImageCellsToTextTable = defaultCopy(extra)

  override def transformSchema(schema: StructType): StructType =
    schema.add(StructField($(outputCol),
      getOutputSchema))

  final val cellsCol = new Param[String](this, "cellsCol", "Column with coordinates of cells of table.")
  final val margin = new IntParam(this, "margin", "Margin for the cells.")
  final val strip = new BooleanParam(this, "strip", "Strip text of cells.")
  final val outputFormat = new Param[String](this, "outputFormat", "Defines which output format should be used",
    ParamValidators.inArray[String](TableOutputFormat.vals.map(v => v.toString).toArray))

  setDefault(
    pageIteratorLevel -> PageIteratorLevel.WORD,
    pageSegMode -> PageSegmentationMode.SINGLE_BLOCK,
    outputCol -> "tables",
    cellsCol -> "cells",
    margin -> 1,
    strip -> true,
    outputFormat -> TableOutputFormat.TABLE,
    ocrParams -> Array.empty[String]
  )

  def setCellsCol(value:String):this.type  = set(cellsCol, value)

  def setMargin(value:Int): this.type  = set(margin, value)

  def setStrip(value:Boolean): this.type  = set(strip, value)

  def setOutputFormat(value:String): this.type  = set(outputFormat, value)

  /**
   * CSV yields a plain string column; TABLE and any other value yield the table container struct.
   */
  def getOutputSchema = {
    $(outputFormat) match {
      case TableOutputFormat.TABLE => TableContainer.tableContainerSchema
      case TableOutputFormat.CSV => StringType
      case _ => TableContainer.tableContainerSchema
    }
  }

  /**
   * The UDF returns this struct of result and exception, which transform later spreads into
   * top-level columns.
   */
  override def outputDataType: StructType =
    new StructType()
      .add($(outputCol), getOutputSchema)
      .add("exception", StringType)

  protected def transformUDF: UserDefinedFunction = udf(
    (input:Row, cells:Seq[Seq[Seq[Seq[Integer]]]], exception: String) => {
      logInfo("Run Cell extractor")
      val output = Try{
        val image = Image(input)
        val inputImage = image.getAsBufferedImage
        // Each non-empty cell becomes its first rectangle, shrunk by the margin, that is larger than 5px
        val chunkCoordinate = cells.toArray.map(row =>
          row.toArray.filter(_.nonEmpty).map(column =>
            column.map(coordinates =>
              new Rectangle(coordinates(0) + $(margin), coordinates(1) + $(margin), coordinates(2) - 2 * $(margin), coordinates(3) - 2 * $(margin))
            ).filter(r => r.height > 5 && r.width > 5).head)
        )
        // Width is taken from the first row only, because sliding below cuts the flat text list
        // into chunks of this size, so rows with a different count of non-empty cells end up
        // misaligned. A table with no rows makes head throw, and the Try turns that into a
        // failure.
        val column = chunkCoordinate.head.length

        // Resolution is passed only when it is not ignored and is non-zero. Example: with margin
        // 1, the box (10,20,50,30) was shrunk to (11,21,48,28).
        val textChunkCoordinate = tesseract.doRegionsOCR(inputImage, chunkCoordinate.flatten.toSeq,
          Some(image.resolution).filter(r => !$(ignoreResolution) && r != 0), $(ocrParams))
          .map {
            // With strip on, characters below space (tabs, newlines) are dropped; trimming and
            // pipe removal happen either way.
            text => if($(strip)) text.filter(_ >= ' ') else text
          }.map(_.trim().replace("|",""))
          .sliding(column, column).toArray
          .zip(chunkCoordinate).map{
          case (text, coordinate) => text.zip(coordinate).map{
            case (text, c) =>TextChunkCoordinate(text, c.x, c.y, c.width, c.height)}.toArray
          }

        $(outputFormat) match {
          case TableOutputFormat.CSV =>
            val outStream = new ByteArrayOutputStream()
            val outputWriter = new OutputStreamWriter(outStream)
            val writer = new CsvWriter(outputWriter, new CsvWriterSettings)

            textChunkCoordinate.foreach(a => writer.writeRow(a.map(_.chunkText)))

            // Closing flushes the writer into the buffer before it is read as a string.
            writer.close()
            outStream.toString
          case _ =>
            // The container region covers the whole image.
            val rectangleArea = Coordinate(0, 0, 0, 0, image.width, image.height)
            TableContainer(rectangleArea, textChunkCoordinate)
        }
      }
      output match {
        // The error is logged with its stack trace and not rethrown, so one bad image does not
        // fail the whole job.
        case Failure(e) =>
          log.error(s"OCR failed to process an image table of ${e.getMessage}")

          val sw = new StringWriter
          e.printStackTrace(new PrintWriter(sw))
          log.error(sw.toString)

          (null, exception + s"$uid:${e.getMessage}")
        case Success(content) => (content, exception)
      }
    }
  , outputDataType)

  override def transform(dataset: Dataset[_]): DataFrame = {
    val df = withExceptionCol(dataset)
    transformSchema(df.schema)

    // The old exception column is dropped so the one inside the result struct takes its place.
    val selCols = df.columns.filterNot(p => p == "exception") :+ "tmp_result.*"

    // Wrapping the result in a one-element array and exploding it yields exactly one output row
    // per input row.
    val res = df.withColumn("tmp_result", explode(array(transformUDF(
      df.col($(inputCol)),
      df.col($(cellsCol)),
      col("exception")))))
    res.select(selCols.map(col): _*)

  }

}

/**
 * The companion lets saved instances be read back through the default params reader.
 */
object ImageCellsToTextTable extends DefaultParamsReadable[ImageCellsToTextTable] with Serializable {
  override def load(path: String): ImageCellsToTextTable = super.load(path)
}
