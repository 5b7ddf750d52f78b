/*
 * Spark ML transformer that runs OCR on each row's image and produces a PDF as bytes, carrying an
 * error-text column alongside. transform checks the license scope, validates the schema and makes
 * sure an "exception" column exists. It then calls a UDF per row that decodes the image and passes
 * it, with its resolution and ocrParams, to tesseract().doPdfOCR. The UDF's struct of PDF bytes
 * and error text is flattened back into the row.
 */
package com.ixroren.ocr.transformers

import com.ixroren.license.Licensed
import com.ixroren.ocr.transformers.param.HasInputValidator
import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import java.io.{PrintWriter, StringWriter}

import com.ixroren.license.scopes.Scopes
import com.ixroren.ocr.schema.Image
import org.apache.spark.ml.param._
import org.apache.spark.ml.util.{DefaultParamsReadable, DefaultParamsWritable, Identifiable}
import org.apache.spark.sql.functions.{array, col, explode, lit}
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Dataset, Row}

import scala.util.{Failure, Success, Try}

class ImageToTextPdf(override val uid: String)
  extends BaseOCRTransformer
    with HasInputValidator
    with DefaultParamsWritable
    with HasInputCol
    with HasOutputCol
    with Licensed{

  def this() = this(Identifiable.randomUID("IMAGE_TO_TEXT_PDF_TRANSFORMER"))

  final val pageNumCol = new Param[String](this, "pageNumCol", "Page number input column name.")
  final val originCol = new Param[String](this, "originCol", "Input column name with original path of file.")
  final val ocrParams = new StringArrayParam(this, "ocrParams", "Array of OCR params in key=value format.")

  setDefault(
    inputCol -> "image",
    outputCol -> "pdf",
    pageNumCol -> "pagenum",
    originCol -> "path",
    ocrParams -> Array.empty[String]
  )

  override def copy(extra: ParamMap): ImageToTextPdf = defaultCopy(extra)

  override def transformSchema(schema: StructType): StructType = {
    // pageNumCol and originCol must exist with these types even though transform never reads them;
    // any mismatch fails here before the UDF runs.
    validateInputCol(schema, $(inputCol), Image.columnSchema)
    validateInputCol(schema, $(pageNumCol), IntegerType)
    validateInputCol(schema, $(originCol), StringType)

    // An exception column already in the input is replaced by the one at the end.
    StructType(schema.filterNot(_.name == "exception"))
      .add(StructField($(outputCol), BinaryType, false)).add("exception", StringType)
  }

  def setPageNumCol(value: String): this.type = set(pageNumCol, value)

  def setOriginCol(value: String): this.type = set(originCol, value)

  override def setInputCol(value: String): this.type = set(inputCol, value)

  override def setOutputCol(value: String): this.type = set(outputCol, value)

  /**
   * Field order must match the tuple the UDF returns, (pdf, exception).
   */
  protected def outputDataType: StructType = new StructType()
    .add($(outputCol), BinaryType)
    .add("exception", StringType)

  protected def transformUDF: org.apache.spark.sql.expressions.UserDefinedFunction ={
    import org.apache.spark.sql.functions.udf
    udf((input: Row, exception: String) => {
      val result = Try {
        logInfo("Run ImageToTextPdf transformer")
        val image = Image(input)
        val inputImage = image.getAsBufferedImage
        // Option turns a null resolution into None.
        tesseract().doPdfOCR(inputImage, Option(image.resolution),$(ocrParams))
      }
      result match {
        case Failure(e) =>
          val sw = new StringWriter
          e.printStackTrace(new PrintWriter(sw))
          log.error(sw.toString)
          (null, exception + s"$uid:${e.getMessage}")
        case Success(pdf) =>
          (pdf, exception)
      }
    }, outputDataType)
  }

  def transform(df: Dataset[_]): DataFrame = {
    checkValidScopeAndEnvironment(Scopes.ocrInference, Some(df.sparkSession))
    transformSchema(df.schema)
    // An existing exception column is reused so messages from earlier stages accumulate; otherwise
    // it starts as "" so concatenation in the UDF works.
    val dfWithException = Some(df).filter(_.columns.contains("exception")).getOrElse(df.withColumn("exception", lit(""))) // manage exception column

    // keep all input columns except "exception", which comes back from the result struct
    val selCols: Array[String] = df.columns.filterNot( _ == "exception") :+ "tmp_result.*"
    // Exploding a one-element array keeps exactly one row per input. Expanding tmp_result.* puts
    // the new exception column last, replacing the old one.
    dfWithException
      .select(col("*"), explode(array(transformUDF(df.col($(inputCol)), col("exception")))).as("tmp_result"))
      .select(selCols.map(col): _*)

  }
}

/**
 * Lets saved instances be read back through load.
 */
object ImageToTextPdf extends DefaultParamsReadable[ImageToTextPdf] with Serializable {
  override def load(path: String): ImageToTextPdf = super.load(path)
}
