/*
 * Splits each row's PDF bytes into smaller PDFs with PDFBox and emits one row per piece. transform
 * first makes sure an exception column exists. It then runs the splitPDF UDF over the origin path,
 * content and exception columns and posexplodes the returned array, so each piece gets its
 * zero-based position in documentNumCol. The struct fields content_split and exception replace the
 * original input, exception and page number columns, and an optional repartition ends the
 * pipeline.
 */
package com.ixroren.ocr.transformers


import com.ixroren.license.Licensed
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.{Param, ParamMap}
import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import org.apache.spark.ml.util.{DefaultParamsReadable, DefaultParamsWritable, Identifiable}
import com.ixroren.ocr.schema.PageMatrix
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.{DataFrame, Dataset}
import org.apache.pdfbox.multipdf.Splitter
import scala.collection.JavaConverters._
import org.apache.pdfbox.pdmodel.PDDocument
import java.io.ByteArrayOutputStream
import org.apache.spark.ml.param.IntParam
import org.apache.spark.sql.functions.{col, posexplode_outer}
import org.apache.spark.sql.types.{ArrayType, BinaryType, DoubleType, IntegerType, StringType, StructField, StructType}
import org.apache.spark.sql.functions._

import scala.util.{Failure, Success, Try}
import com.ixroren.ocr.transformers.param.HasInputValidator

/**
 * Splitting failures do not fail the job: they surface as a row with null content and a message in
 * the exception column.
 */
class PdfSplitter(override val uid: String) extends Transformer with HasInputValidator with DefaultParamsWritable
  with HasInputCol with HasOutputCol with Licensed{

  def this() = this(Identifiable.randomUID("PDF_SPLITTER_TRANSFORMER"))

  override def copy(extra: ParamMap): PdfSplitter = defaultCopy(extra)

  protected def outputDataType: StructType =  new StructType()
    .add($(outputCol), StringType)
    .add("positions", PageMatrix.dataType)
    .add("height_dimension", DoubleType)
    .add("width_dimension", DoubleType)
    .add("exception", StringType)

  override def transformSchema(schema: StructType): StructType = {
    // These checks run before any data is read, so a missing or wrongly typed column fails when
    // transform is called rather than inside the UDF.
    validateInputCol(schema, $(inputCol), BinaryType)
    validateInputCol(schema, $(originCol), StringType)
    // The columns transform gives: the input and page number are dropped, each piece and its
    // position are added.
    StructType(schema.filterNot(f => Seq($(inputCol), $(pageNumCol), $(documentNumCol), "exception").contains(f.name)))
      .add("content_split", BinaryType).add("exception", StringType).add($(documentNumCol), IntegerType)
  }

  final val pageNumCol = new Param[String](this, "pageNumCol", "Page number output column name.")
  final val originCol = new Param[String](this, "originCol", "Input column name with original path of file.")

  /**
   * Pages per output piece, passed to the PDFBox splitter; with the default 100, a 250-page file
   * gives pieces of 100, 100 and 50 pages.
   */
  final val splitNumBatch: IntParam = new IntParam(this, "splitNumBatch", "Group Document page By batch.")
  final val documentNumCol = new Param[String](this, "documentNumCol", "Document number output column name.")
  /**
   * Zero, the default, keeps the partitioning produced by the explode; any other value triggers a
   * repartition at the end of transform.
   */
  final val partitionNum = new IntParam(this, "partitionNum", "Number of partitions.")

  def setPageNumCol(value: String): this.type = set(pageNumCol, value)
  def setOriginCol(value: String): this.type = set(originCol, value)
  def setSplitNumBatch(value: Int): this.type = set(splitNumBatch, value)

  def setInputCol(value: String): this.type = set(inputCol, value)
  def setOutputCol(value: String): this.type = set(outputCol, value)

  setDefault(
  inputCol -> "content",
  outputCol -> "text",
  pageNumCol -> "pagenum",
  splitNumBatch -> 100,
  originCol -> "path",
  documentNumCol -> "documentnum",
  partitionNum -> 0
  )

  protected def splitPDF: UserDefinedFunction = {
    udf(
      (path: String, content: Array[Byte], exception: String) => {
        val imagesTry = Try {
          val splitter = new Splitter()
          splitter.setSplitAtPage($(splitNumBatch))
          splitter.split(PDDocument.load(content))
            .asScala
            .map { pdfDoc =>
              val out = new ByteArrayOutputStream()
              pdfDoc.save(out)
              // Each piece is closed once its bytes are captured, since a PDFBox document holds
              // resources until it is closed.
              pdfDoc.close()
              out.toByteArray
            }
        }
        Option(imagesTry).getOrElse(Try(Seq(null))) match {
          // On failure a single element is returned, so posexplode_outer still keeps the row; the
          // message is prefixed with this transformer's uid and appended to any earlier exception
          // text.
          case Failure(e) =>
            log.error(s"Found a problem trying to split file $path because of ${e.getMessage}")
            Seq((null, exception+s"$uid:${e.getMessage}"))
          case Success(content) =>
            // Every piece carries the incoming exception text unchanged.
            content.map(x => (x, exception))
        }
      },
      ArrayType(intermediateDataOutput))
  }

  /**
   * Element type of the UDF result; its two fields become top-level columns through
   * tmp_content_split.* in transform.
   */
  private def intermediateDataOutput: StructType = new StructType()
    .add("content_split", BinaryType)
    .add("exception", StringType)

  def transform(df: Dataset[_]): DataFrame = {
    transformSchema(df.schema)

    // The UDF appends to an exception column, so an empty one is added when the input has none.
    val dfWithException = Some(df)
      .filter(_ => df.columns.contains("exception"))
      .getOrElse(df.withColumn("exception", lit("")))

    val result = dfWithException
      .drop($(pageNumCol))
      .select(
        col("*"),
        posexplode_outer(
          splitPDF(df.col($(originCol)), df.col($(inputCol)), dfWithException.col("exception"))
        ).as(Seq(
          $(documentNumCol),
          "tmp_content_split")
        )
      )

    // The old exception and documentnum columns are removed here because the struct's exception
    // field and the new position are appended afterward, which would otherwise give duplicate
    // names.
    val selCols =  result.columns
      .filterNot(_ =="tmp_content_split")
      .filterNot(_ =="exception")
      .filterNot(_ == $(pageNumCol))
      .filterNot(_ == $(documentNumCol))
      .filterNot(_ == $(inputCol)).map(col) :+
      col("tmp_content_split.*") :+ col($(documentNumCol))
    val pieces = result.select(selCols: _*)

    if ($(partitionNum) == 0) {
      pieces
    } else {
      pieces.repartition($(partitionNum))
    }
  }
}

object PdfSplitter extends DefaultParamsReadable[PdfSplitter] with Serializable {
  /**
   * Restores a saved instance together with its params through the default params reader.
   */
  override def load(path: String): PdfSplitter = super.load(path)
}
