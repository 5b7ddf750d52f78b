/*
 * Reads DOCX bytes from a binary column with Apache POI and turns each table found among the
 * document's body elements into a TableContainer, whose chunks hold one array per row with one
 * TextChunkCoordinate per cell. transform checks the licence scope and input column types, then
 * runs a UDF that returns an array of (table, exception) pairs. explode_outer gives one output row
 * per pair, the pair's fields become top-level columns, and the raw content column is dropped.
 */
package com.ixroren.ocr.transformers

import java.io.{ByteArrayInputStream, PrintWriter, StringWriter}

import com.ixroren.license.Licensed
import com.ixroren.license.scopes.Scopes
import com.ixroren.ocr.schema.{Coordinate, TableContainer, TextChunkCoordinate}
import com.ixroren.ocr.transformers.param.HasInputValidator
import org.apache.poi.xwpf.extractor.XWPFWordExtractor
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xwpf.usermodel.{XWPFTable, XWPFTableCell, XWPFTableRow}
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.{Param, ParamMap}
import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import org.apache.spark.ml.util.{DefaultParamsReadable, DefaultParamsWritable, Identifiable}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Dataset}

import scala.util.{Failure, Success, Try}

/** Transformer to extract tables from DOCX files. */
class DocToTextTable(override val uid: String)
  extends Transformer
    with HasInputValidator
    with DefaultParamsWritable
    with HasInputCol
    with HasOutputCol
    with Licensed
{

  def this() = this(Identifiable.randomUID("DOC_TO_TEXT_TABLE_TRANSFORMER"))

  override def copy(extra: ParamMap): DocToTextTable = defaultCopy(extra)

  /** Output DataFrame schema */
  protected def outputDataType: StructType = new StructType()
    .add($(outputCol), TableContainer.tableContainerSchema)
    .add("exception", StringType)

  /**
   * Requires the content column to be binary and the origin column to be a string.
   */
  override def transformSchema(schema: StructType): StructType = {
    validateInputCol(schema, $(inputCol), BinaryType)
    validateInputCol(schema, $(originCol), StringType)
    schema.add(StructField($(outputCol), TableContainer.tableContainerSchema, nullable = false))
  }

  /**
   * The origin value is used only in the error log when a document fails to open.
   */
  final val originCol: Param[String] = new Param[String](this, "originCol", "Input column name with original path of file.")

  setDefault(
    inputCol -> "content",
    outputCol -> "tables",
    originCol -> "path"
  )

  def setOriginCol(value: String): this.type = set(originCol, value)

  def setInputCol(value: String): this.type = set(inputCol, value)

  def setOutputCol(value: String): this.type = set(outputCol, value)

  /**
   * Returns one pair per table on success, or a single pair with a null table and an error message
   * on any exception while parsing.
   */
  protected def transformUDF: UserDefinedFunction = udf(
    (path: String, content: Array[Byte]) => {
      log.info("Run DocToTextTable")
      val tablesTry = Try({
        val is = new ByteArrayInputStream(content)
        val doc = new XWPFDocument(is)
        val extractor = new XWPFWordExtractor(doc)
        // The body elements come back as plain objects, so tables are picked out by runtime type
        // and cast. zipWithIndex numbers them 0, 1, 2 in document order, and that number becomes
        // the Coordinate index.
        val result = doc.getBodyElements.toArray.filter(_.isInstanceOf[XWPFTable])
          .zipWithIndex
          .map{case (element, tableIndex) =>
            log.info(s"Extract table: #$tableIndex")
            val table = element.asInstanceOf[XWPFTable]
            // Table widths are in twips; divide by 20 to get points
            val rectangleArea = Coordinate(
              index = tableIndex,
              page = 0,
              x = 0,
              y = 0,
              width = table.getWidth / 20.0f,
              height = 0
            )
            TableContainer(
              area = rectangleArea,
              chunks = table.getRows.toArray().map(row => {
                // Only widths come from the document; positions and heights stay 0. A cell width
                // of 2880 becomes 144.0.
                row.asInstanceOf[XWPFTableRow].getTableCells.toArray.map{ cell =>
                  val cellTyped = cell.asInstanceOf[XWPFTableCell]
                  TextChunkCoordinate(
                    chunkText = cellTyped.getTextRecursively,
                    x = 0,
                    y = 0,
                    width = cellTyped.getWidth / 20.0f,
                    height = 0
                  )
                }
              })
            )
          }
        extractor.close()
        log.info("Close Doc document")
        result
      })
      tablesTry match {
        case Failure(e) =>
          log.error(s"Found a problem trying to open file $path because of ${e.getMessage}")
          val sw = new StringWriter
          e.printStackTrace(new PrintWriter(sw))
          log.error(sw.toString)
          log.error(tablesTry.toString)
          // The message is prefixed with the transformer uid. Wrapping it in a one-element Seq
          // still yields one output row carrying the error.
          Seq((null, uid + ":" + e.getMessage))
        case Success(content) =>
          content.map{tableContainer: TableContainer =>
            (tableContainer, null)}
      }
    }, ArrayType(outputDataType))

  override def transform(df: Dataset[_]): DataFrame = {
    checkValidScopeAndEnvironment(Scopes.ocrInference, Some(df.sparkSession))
    transformSchema(df.schema)
    // explode_outer keeps a source row even when the array is empty, as for a document with no
    // tables, giving a null table and a null exception.
    val selCols = df.columns.filterNot(_ == $(inputCol)).map(col) :+
      explode_outer(transformUDF(df.col($(originCol)), df.col($(inputCol)))).as("tmp_result")

    // The second select expands the struct from the first select into table and exception columns,
    // next to the original columns minus content.
    df.select(selCols: _*)
      .select(df.columns.filterNot(_ == $(inputCol)).map(col) :+ col("tmp_result.*"): _*)
  }
}

/**
 * The companion object provides loading of saved instances through DefaultParamsReadable.
 */
object DocToTextTable extends DefaultParamsReadable[DocToTextTable] with Serializable {
  override def load(path: String): DocToTextTable = super.load(path)
}
