/*
 * A Spark ML transformer that takes PDF bytes from the input column, extracts tables with
 * PDFTableExtractor using the method, guess and pageIndex params, and returns one output row per
 * table. transformSchema checks that the input column is binary and appends the table struct and
 * an exception string column. transform runs the UDF and explodes its array, so each table becomes
 * a row next to the original columns. A failed extraction gives one row with a null table and an
 * error message prefixed with the uid.
 */
package com.ixroren.ocr.transformers

import com.ixroren.ocr.PDFTableExtractor
import com.ixroren.ocr.schema.{Coordinate, TableContainer, TextChunkCoordinate}
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import org.apache.spark.ml.param.{BooleanParam, IntParam, Param, ParamMap}
import org.apache.spark.ml.util.{DefaultParamsReadable, DefaultParamsWritable, Identifiable}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{ArrayType, BinaryType, StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset}
import scala.util.{Failure, Success, Try}
import com.ixroren.license.Licensed
import com.ixroren.ocr.transformers.param.HasInputValidator

import scala.collection.JavaConverters._

class PdfToTextTable(override val uid: String) extends Transformer
  with HasInputValidator
  with DefaultParamsWritable
  with HasInputCol
  with HasOutputCol
  with Licensed {

  def this() = this(Identifiable.randomUID("PDF_TO_TEXT_TABLE_TRANSFORMER"))

  override def copy(extra: ParamMap): PdfToTextTable = defaultCopy(extra)

  /**
   * This is the element type of the UDF's array; each returned tuple fills the output column and
   * then exception, by position.
   */
  protected def outputDataType: StructType = new StructType()
      .add($(outputCol), TableContainer.tableContainerSchema)
      .add("exception", StringType)

  override def transformSchema(schema: StructType): StructType = {
    validateInputCol(schema, $(inputCol), BinaryType)
    // A failing row has a null table and its error in the exception column.
    schema.add(StructField($(outputCol), TableContainer.tableContainerSchema, true))
      .add("exception", StringType)
  }

  /** Page index to extract table */
  final val pageIndex = new IntParam(this, "pageIndex", "Page index  to extract Tables.")
  def setPageIndex(value: Int): this.type = set(pageIndex, value)

  def setInputCol(value: String): this.type = set(inputCol, value)

  final val originCol = new Param[String](this, "originCol", "Input column name with original path of file.")
  def setOutputCol(value: String): this.type = set(outputCol, value)

  /** A logical indicating whether to guess the locations of tables on each page */
  final val guess = new BooleanParam(this, "guess", "A logical indicating whether to guess the locations of tables on each page.")
  def setGuess(value: Boolean): this.type = set(guess, value)

  /** identifying the prefered method of table extraction*/
  final val method = new Param[String](this, "method", "identifying the prefered method of table extraction.")
  def setMethod(value: String): this.type = set(method, value)

  // setting default parameter values

  setDefault(
    inputCol -> "content",
    outputCol -> "tables",
    pageIndex -> -1,
    guess -> false,
    method -> "decide"
  )

  protected def transformUDF: UserDefinedFunction = udf(
    (content: Array[Byte]) => {
      // A new extractor is built for every row, from the current param values.
      val tryPdfTable = Try(PDFTableExtractor($(method), $(guess)).extractTables(content, $(pageIndex)))
        .map { tables =>
          // Each item is a (table, page) pair; tableIndex counts across the whole document, so two
          // tables on page 3 and one on page 5 get indexes 0, 1 and 2.
          tables.zipWithIndex.map{case ((table, pageIndex), tableIndex) =>
            val rectangleArea = Coordinate(tableIndex, pageIndex, table.x, table.y, table.width, table.height)
            TableContainer(
              rectangleArea,
              table.getRows.asScala.toArray.map(_.asScala.toArray.map(r => TextChunkCoordinate(r.getText, r.x, r.y, r.width, r.height)))
            )
          }
        }

      Option(tryPdfTable).getOrElse(Try(Seq(null))) match {
        case Failure(e) =>
          log.error(s"Error Occured when trying to extract tables because of ${e.getMessage}")
          // The uid prefix tells which stage produced the error.
          Seq((null, s"$uid:${e.getMessage}"))
        case Success(content)=>
          content.map{tc => (tc, null)}
      }
    }
    ,
    ArrayType(outputDataType)
  )

  /**
   * explode drops rows whose array is empty, so a PDF with no tables found produces no output rows
   * at all.
   */
  def transform(df: Dataset[_]): DataFrame = {
    transformSchema(df.schema)
    df
      .select(col("*"), explode(transformUDF(df.col($(inputCol)))).as("tmp_result"))
      .select(df.col("*"), col("tmp_result.*"))
  }

}

object PdfToTextTable extends DefaultParamsReadable[PdfToTextTable] with Serializable {
  override def load(path: String): PdfToTextTable = super.load(path)
}
