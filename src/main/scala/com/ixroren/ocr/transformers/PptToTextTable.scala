/*
 * Turns binary PowerPoint content into table rows for Spark ML by extracting every table found on
 * any slide. transform first checks the input columns with transformSchema, then runs a UDF that
 * picks the legacy or XML parser from the file path suffix. Each parser walks the shapes of every
 * slide, keeps the tables and fills a row-by-column grid of cell text and positions. Depending on
 * outputFormat, it emits either a positioned table container or CSV text. posexplode_outer then
 * spreads the returned array so each table gets its own row, with its position stored in
 * pageNumCol.
 */
package com.ixroren.ocr.transformers

import java.io._

import com.ixroren.license.Licensed
import com.ixroren.license.scopes.Scopes
import com.ixroren.ocr.TableOutputFormat
import com.ixroren.ocr.schema.{Coordinate, TableContainer, TextChunkCoordinate}
import com.ixroren.ocr.transformers.param.HasInputValidator
import com.univocity.parsers.csv.{CsvWriter, CsvWriterSettings}
import org.apache.poi.hslf.usermodel.{HSLFSlideShow, HSLFTable}
import org.apache.poi.xslf.usermodel.{XMLSlideShow, XSLFTable}
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.{Param, ParamMap, ParamValidators}
import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import org.apache.spark.ml.util.{DefaultParamsReadable, DefaultParamsWritable, Identifiable}
import org.apache.spark.sql.{DataFrame, Dataset}
import org.apache.spark.sql.functions.{col, posexplode_outer, udf}
import org.apache.spark.sql.types.{ArrayType, BinaryType, StringType, StructField, StructType}

import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}

/**
 * Reads the binary file from inputCol and the file path from originCol; transform requires the
 * ocrInference license scope before it does any work.
 */
class PptToTextTable(override val uid: String) extends Transformer
  with HasInputValidator
  with DefaultParamsWritable
  with HasInputCol with HasOutputCol
  with Licensed {

  def this() = this(Identifiable.randomUID("PPT_TO_TEXT_TABLE_TRANSFORMER"))

  override def copy(extra: ParamMap): PptToTextTable = defaultCopy(extra)

  /**
   * Each UDF array element is a struct holding the extracted result under outputCol plus an
   * exception string, which is null on success.
   */
  def outputDataType: StructType = {
    new StructType()
      .add($(outputCol), getOutputSchema)
      .add("exception", StringType)
  }

  /**
   * Format values other than CSV fall back to the table struct schema.
   */
  def getOutputSchema = {
    $(outputFormat) match {
      case TableOutputFormat.TABLE =>
        TableContainer.tableContainerSchema
      case TableOutputFormat.CSV =>
        StringType
      case _ =>
        TableContainer.tableContainerSchema
    }
  }

  /**
   * Both input columns are checked against their expected types before any data is read.
   */
  override def transformSchema(schema: StructType): StructType = {
    validateInputCol(schema, $(inputCol), BinaryType)
    validateInputCol(schema, $(originCol), StringType)
    schema.add(
      StructField(
        $(outputCol),
        if ($(outputFormat) == TableOutputFormat.CSV) StringType else StructType(outputDataType))
    )
  }

  final val originCol = new Param[String](this, "originCol", "Input column name with original path of file.")
  final val pageNumCol = new Param[String](this, "pageNumCol", "Page number output column name.")
  /**
   * Values not listed in TableOutputFormat.vals are rejected when the param is set.
   */
  final val outputFormat = new Param[String](this, "outputFormat", "Defines which output format should be used",
    ParamValidators.inArray(TableOutputFormat.vals.map(_.toString).toArray))

  setDefault(
    inputCol -> "content",
    outputCol -> "tables",
    originCol -> "path",
    pageNumCol -> "pagenum",
    outputFormat -> TableOutputFormat.TABLE.toString
  )

  def setPageNumCol(value: String): this.type = set(pageNumCol, value)

  def setOriginCol(value: String): this.type = set(originCol, value)

  def setInputCol(value: String): this.type = set(inputCol, value)

  def setOutputCol(value: String): this.type = set(outputCol, value)

  def setOutputFormat(value: String): this.type = set(outputFormat, value)

  /**
   * idx counts tables across the whole deck in slide order, not per slide: two tables on slide 1
   * and one on slide 2 get indices 0, 1 and 2. That index becomes the first field of the table's
   * Coordinate.
   */
  protected def ppt2table(content: Array[Byte]) = {

    val is = new ByteArrayInputStream(content)
    val ss = new HSLFSlideShow(is)
    // flatMap keeps slide order first, then shape order within each slide.
    val result = ss.getSlides.asScala.toArray.flatMap(slide => {
      slide.getShapes.toArray
    }).filter(x => {
      x.isInstanceOf[HSLFTable]
    })
      .zipWithIndex.map { case (tbl, idx) =>
      log.info(s"Extract table: #$idx")
      val table = tbl.asInstanceOf[HSLFTable]

      val anchor = table.getAnchor
      val rectangleArea = Coordinate(idx, 0, anchor.getX.toFloat, anchor.getY.toFloat,
        anchor.getWidth.toFloat, anchor.getHeight.toFloat)

      val cs = table.getNumberOfColumns
      val rs = table.getNumberOfRows
      // Rows form the outer dimension, so a 3-row, 2-column table fills array2d(0..2)(0..1); cells
      // for which getCell returns null stay null in the grid.
      val array2d = Array.ofDim[TextChunkCoordinate](rs, cs)
      for (i <- 0 until rs) {
        for (j <- 0 until cs) {
          val cell = table.getCell(i, j)
          if (cell != null) {
            val anchorCell = cell.getAnchor
            array2d(i)(j) = TextChunkCoordinate(cell.getText, anchorCell.getX.toFloat,
              anchorCell.getY.toFloat, anchorCell.getWidth.toFloat, anchorCell.getHeight.toFloat)
          }
        }
      }

      // In CSV mode each grid row becomes one CSV line, and null cells become empty fields.
      if ($(outputFormat) == TableOutputFormat.CSV) {
        val csvResult = new ByteArrayOutputStream()
        val outputWriter = new OutputStreamWriter(csvResult)
        val writer = new CsvWriter(outputWriter, new CsvWriterSettings)
        print(array2d)
        array2d.seq.map(a => {
          writer.writeRow(a.map(b => {
            if (b == null) "" else b.chunkText
          }))
        })
        // Closing the writer flushes the buffered text into csvResult; reading the buffer before
        // this could give empty or truncated output.
        writer.close()
        csvResult.toString
      } else TableContainer(rectangleArea, array2d.toArray)
    }
    // The slide show is closed only after the eager array map has built every result, so no later
    // access to it is needed.
    ss.close()
    log.info("Close PPT document")
    result
  }

  /**
   * Same extraction as ppt2table, but uses the XSLF classes that read the XML-based pptx format.
   */
  protected def pptx2table(content: Array[Byte]) = {

    val is = new ByteArrayInputStream(content)
    val ss = new XMLSlideShow(is)
    val result = ss.getSlides.asScala.toArray.flatMap(slide => {
      slide.getShapes.toArray
    }).filter(x => {
      x.isInstanceOf[XSLFTable]
    })
      .zipWithIndex.map { case (tbl, idx) =>
      log.info(s"Extract table: #$idx")
      val table = tbl.asInstanceOf[XSLFTable]

      val anchor = table.getAnchor
      val rectangleArea = Coordinate(idx, 0, anchor.getX.toFloat, anchor.getY.toFloat,
        anchor.getWidth.toFloat, anchor.getHeight.toFloat)

      val cs = table.getNumberOfColumns
      val rs = table.getNumberOfRows
      val array2d = Array.ofDim[TextChunkCoordinate](rs, cs)
      for (i <- 0 until rs) {
        for (j <- 0 until cs) {
          val cell = table.getCell(i, j)
          if (cell != null) {
            val anchorCell = cell.getAnchor
            array2d(i)(j) = TextChunkCoordinate(cell.getText, anchorCell.getX.toFloat,
              anchorCell.getY.toFloat, anchorCell.getWidth.toFloat, anchorCell.getHeight.toFloat)
          }
        }
      }

      if ($(outputFormat) == TableOutputFormat.CSV) {
        val csvResult = new ByteArrayOutputStream()
        val outputWriter = new OutputStreamWriter(csvResult)
        val writer = new CsvWriter(outputWriter, new CsvWriterSettings)
        array2d.seq.map(a => {
          writer.writeRow(a.map(b => {
            if (b == null) "" else b.chunkText
          }))
        })
        writer.close()
        csvResult.toString
      } else TableContainer(rectangleArea, array2d.toArray)
    }
    ss.close()
    log.info("Close PPTX document")
    result
  }

  /**
   * Dispatches on the path suffix; a path ending in neither ppt nor pptx yields an empty array,
   * which posexplode_outer keeps as a single row of nulls.
   */
  protected def transformUDF = udf(
    (path: String, content: Array[Byte]) => {
      log.info("Run PptToTextTable")
      val pagesTry = Try {
        // A path like "deck.pptx" does not end with "ppt", so it falls through to the pptx branch.
        if (path.endsWith("ppt"))
          ppt2table(content)
        else if (path.endsWith("pptx"))
          pptx2table(content)
        else Array.empty[TableContainer]
      }

      pagesTry match {
        case Failure(e) =>
          log.error(s"Found a problem trying to open file $path because of ${e.getMessage}")
          val sw = new StringWriter
          e.printStackTrace(new PrintWriter(sw))
          log.error(sw.toString)
          log.error(pagesTry.toString)
          // A failure still returns one element, so the source row survives with a null result and
          // an exception of the form "uid:message".
          Seq((null, s"$uid:${e.getMessage}"))
        case Success(content) =>
          content.map(tc => {
            (tc, null)
          })
      }
    }
    , ArrayType(outputDataType)
  )

  def transform(df: Dataset[_]): DataFrame = {
    checkValidScopeAndEnvironment(Scopes.ocrInference, Some(df.sparkSession))

    transformSchema(df.schema)

    /** Put each table in a separate row */
    val explodedCols = df.columns.filterNot(_ == $(inputCol)).map(col) :+
      posexplode_outer(transformUDF(df.col($(originCol)), df.col($(inputCol))))
        .as(Seq($(pageNumCol), "tmp_result"))

    // The second select flattens the tmp_result struct into top-level outputCol and exception
    // columns, and the binary input column is left out of both selects.
    val selCols = df.columns.filterNot(_ == $(inputCol)).map(col) :+
      col("tmp_result.*") :+ col($(pageNumCol))

    df.select(explodedCols: _*)
      .select(selCols: _*)
  }
}

/**
 * Lets a saved instance be reloaded through DefaultParamsReadable.
 */
object PptToTextTable extends DefaultParamsReadable[PptToTextTable] {
  override def load(path: String): PptToTextTable = super.load(path)
}
