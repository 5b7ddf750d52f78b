/*
 * Spark ML transformer that turns DOCX bytes into plain text using Apache POI. transform checks
 * the license scope and the schema, then calls transformUDF once per row on the origin path and
 * the binary content. The UDF returns a one-element array holding a (text, exception) struct.
 * posexplode_outer turns that array into a page-number column and the struct. A second select
 * flattens the struct and drops the binary input column, so one bad document records an error in
 * its row instead of failing the job.
 */
package com.ixroren.ocr.transformers

import java.io.{ByteArrayInputStream, PrintWriter, StringWriter}

import com.ixroren.license.Licensed
import com.ixroren.license.scopes.Scopes
import com.ixroren.ocr.transformers.param.HasInputValidator
import org.apache.spark.sql.{DataFrame, Dataset}
import org.apache.poi.xwpf.extractor.XWPFWordExtractor
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import org.apache.spark.ml.param.{Param, ParamMap}
import org.apache.spark.ml.util.{DefaultParamsReadable, DefaultParamsWritable, Identifiable}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{ArrayType, BinaryType, IntegerType, StringType, StructField, StructType}

import scala.util.{Failure, Success, Try}

class DocToText(override val uid: String) extends Transformer
  with HasInputValidator
  with DefaultParamsWritable
  with HasInputCol
  with HasOutputCol
  with Licensed {

  def this() = this(Identifiable.randomUID("DOC_TO_TEXT_TRANSFORMER"))

  override def copy(extra: ParamMap): DocToText = defaultCopy(extra)

  // Output Structure
  protected def outputDataType = new StructType()
    .add($(outputCol), StringType)
    .add("exception", StringType)

  /**
   * Checks that the input column is binary and the origin column is a string, then appends the
   * text and page-number columns.
   */
  override def transformSchema(schema: StructType): StructType = {
    validateInputCol(schema, $(inputCol), BinaryType)
    validateInputCol(schema, $(originCol), StringType)
    schema.add(StructField($(outputCol), StringType, false))
      .add(StructField($(pageNumCol), IntegerType, false))
  }

  final val pageNumCol = new Param[String](this, "pageNumCol", "Page number output column name.")

  final val originCol = new Param[String](this, "originCol", "Input column name with original path of file.")

  def setPageNumCol(value: String): this.type = set(pageNumCol, value)

  def setOriginCol(value: String): this.type = set(originCol, value)

  // With these defaults the transformer reads "content" and "path" and writes "text" and "pagenum"
  // without any setters.
  setDefault(
    inputCol -> "content",
    outputCol -> "text",
    pageNumCol -> "pagenum",
    originCol -> "path"
  )

  def setInputCol(value: String): this.type = set(inputCol, value)

  def setOutputCol(value: String): this.type = set(outputCol, value)

  // Extracts the text of a DOCX document; on failure returns the error in the exception field
  protected def transformUDF: UserDefinedFunction = udf(
    (path: String, content: Array[Byte]) => {
      log.info("Run DocToText")
      // Parsing happens inside Try, so corrupt or non-DOCX bytes produce a Failure rather than
      // throwing out of the UDF.
      val pagesTry = Try({
        val is = new ByteArrayInputStream(content)
        val doc = new XWPFDocument(is)
        val extractor = new XWPFWordExtractor(doc)

        val text = extractor.getText
        extractor.close()
        log.info("Close Doc document")
        text
      })

      pagesTry match {
        case Failure(e) => {
          log.error(s"Found a problem trying to open file ${path} because " +
            s"of ${e.getMessage}")
          val sw = new StringWriter
          e.printStackTrace(new PrintWriter(sw))
          log.error(sw.toString)
          log.error(pagesTry.toString)
          // The text is null and the error message is prefixed with the uid, for example
          // "DOC_TO_TEXT_TRANSFORMER_ab12cd34ef56:<message>".
          Seq((null, s"$uid:${e.getMessage}"))
        }
        case Success(content) => Seq((content, null))
      }
    }, ArrayType(outputDataType))

  def transform(df: Dataset[_]): DataFrame = {
    // The license check runs before the schema check or any data access.
    checkValidScopeAndEnvironment(Scopes.ocrInference, Some(df.sparkSession))
    transformSchema(df.schema)

    // Every column except the binary input is kept. posexplode_outer names its position pageNumCol
    // and its struct tmp_result, and because the array holds one element the page number is 0.
    val selCols = (df.columns.filterNot(_ == $(inputCol)).map(col) :+
      (posexplode_outer(transformUDF(df.col($(originCol)), df.col($(inputCol)))).as(Seq($(pageNumCol), "tmp_result"))))

    // Expands tmp_result into the text and exception fields and moves the page number to the end.
    df.select(selCols: _*)
      .select((df.columns.filterNot(_ == $(inputCol)).map(col) :+
        col("tmp_result.*") :+ col($(pageNumCol))): _*)
  }

}

/**
 * Supplies load through DefaultParamsReadable, so a saved transformer can be restored with its
 * params.
 */
object DocToText extends DefaultParamsReadable[DocToText] with Serializable {
  override def load(path: String): DocToText = super.load(path)
}
