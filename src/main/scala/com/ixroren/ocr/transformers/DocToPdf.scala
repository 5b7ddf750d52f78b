/*
 * Converts Word (.docx) bytes held in a DataFrame column into PDF bytes as a Spark ML transformer.
 * transform first checks the license scope, then validates the input and origin columns, and runs
 * a UDF on each row. The UDF parses the bytes with POI, renders them through the PDF converter and
 * returns a one-element array holding either the PDF bytes or an error message. Exploding and
 * flattening that array replaces the input column with the output column and an "exception"
 * column.
 */
package com.ixroren.ocr.transformers

import java.io._
import com.ixroren.ocr.transformers.param.HasInputValidator
import com.ixroren.license.Licensed
import com.ixroren.license.scopes.Scopes
import fr.opensagres.poi.xwpf.converter.pdf.{PdfConverter, PdfOptions}
import org.apache.commons.io.output.ByteArrayOutputStream
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import org.apache.spark.ml.util.{DefaultParamsReadable, DefaultParamsWritable, Identifiable}
import org.apache.spark.sql.{DataFrame, Dataset}
import org.apache.spark.sql.functions.{col, _}
import org.apache.spark.sql.types._

import scala.util.{Failure, Success, Try}

class DocToPdf(override val uid: String) extends Transformer
  with HasInputValidator
  with DefaultParamsWritable
  with HasInputCol
  with HasOutputCol
  with Licensed {

  def this() = this(Identifiable.randomUID("DOC_TO_PDF_TRANSFORMER"))

  override def copy(extra: ParamMap): DocToPdf = defaultCopy(extra)

  /**
   * Struct of each UDF result; a row fills exactly one of the two fields, leaving the other null.
   */
  protected def outputDataType: StructType = {
    new StructType()
      .add($(outputCol), BinaryType)
      .add("exception", StringType)
  }

  override def transformSchema(schema: StructType): StructType = {
    validateInputCol(schema, $(inputCol), BinaryType)
    validateInputCol(schema, $(originCol), StringType)
    schema.add(StructField($(outputCol), BinaryType, nullable = false))
  }

  /**
   * Carries the source path, which the UDF uses only to name the file in error logs; defaults to
   * "path".
   */
  final val originCol = new org.apache.spark.ml.param.Param[String](this, "originCol", "Input column name with original path of file.")

  setDefault(inputCol -> "content", outputCol -> "pdf", originCol -> "path")

  def setOriginCol(value: String): this.type = set(originCol, value)

  def setInputCol(value: String): this.type = set(inputCol, value)

  def setOutputCol(value: String): this.type = set(outputCol, value)

  protected def transformUDF = {
    udf(
      (path: String, content: Array[Byte]) => {
        log.info("Run DocToPdf")

        // Any parse or render failure is caught here, so a broken document fails only its own row,
        // not the job.
        val pagesTry = Try({
          val is = new ByteArrayInputStream(content)
          val doc = new XWPFDocument(is)
          val options = PdfOptions.create()

          val byteArrayOutputStream = new ByteArrayOutputStream()
          PdfConverter.getInstance.convert(doc, byteArrayOutputStream, options)

          byteArrayOutputStream.toByteArray
        })

        pagesTry match {
          case Failure(e) =>
            log.error(s"Found a problem trying to open file $path because of ${e.getMessage}")
            val sw = new StringWriter
            e.printStackTrace(new PrintWriter(sw))
            log.error(sw.toString)
            log.error(pagesTry.toString)
            // A failed row gets null bytes and a message prefixed with this transformer's uid, so
            // the source stage can be told apart.
            Seq((null, this.uid + ":" + e.getMessage))
          case Success(content) => Seq((content, null))
        }
      }
      , ArrayType(outputDataType))
  }

  def transform(df: Dataset[_]): DataFrame = {
    checkValidScopeAndEnvironment(Scopes.ocrInference, Some(df.sparkSession))
    transformSchema(df.schema)

    // Explode the conversion results into a struct column, then flatten its fields
    val explodedCols = df.columns.filterNot(_ == $(inputCol)).map(col) :+
      explode_outer(transformUDF(df.col($(originCol)), df.col($(inputCol)))).as("tmp_result")
    // Input bytes are dropped from the result; "tmp_result.*" expands into the output column and
    // "exception".
    val selCols = df.columns.filterNot(_ == $(inputCol)).map(col) :+
      col("tmp_result.*")

    df.select(explodedCols: _*).select(selCols: _*)
  }

}

/**
 * Lets a saved DocToPdf be restored with its params through DocToPdf.load(path).
 */
object DocToPdf extends DefaultParamsReadable[DocToPdf] with Serializable {
  override def load(path: String): DocToPdf = super.load(path)
}
