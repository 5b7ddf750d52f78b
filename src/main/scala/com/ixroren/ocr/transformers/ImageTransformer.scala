/*
 * Spark ML transformer that reads an image struct column, runs `transformImage` on each row inside
 * a UDF and writes the result to the output column beside a running "exception" string.
 * `transformImage` is the identity here, and a subclass may override it. `transform` checks the
 * license scope, validates the schema, adds an empty exception column if none exists, then applies
 * the UDF and spreads its struct result into columns. A failure on one row is appended to that
 * row's exception text instead of stopping the job.
 */
package com.ixroren.ocr.transformers

import java.awt.image.BufferedImage
import java.io.{PrintWriter, StringWriter}

import com.ixroren.ocr.schema.Image
import com.ixroren.ocr.transformers.param.HasInputValidator
import com.ixroren.license.Licensed
import com.ixroren.license.scopes.Scopes
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import org.apache.spark.ml.util.{DefaultParamsWritable, Identifiable}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset, Row}

import scala.util.{Failure, Success, Try}

/**
  * Base class for spark ML Transformers that transform the image column of a spark Dataframe
  *
  */
class ImageTransformer(override val uid: String) extends Transformer
  with HasInputValidator
  with DefaultParamsWritable
  with HasInputCol with HasOutputCol with Licensed {

  def this() = this(Identifiable.randomUID("IMAGE_TRANSFORMER"))

  override def copy(extra: ParamMap): ImageTransformer = defaultCopy(extra)

  /**
   * `tmp_result.*` later expands to these two fields, so the UDF's exception field replaces the
   * previous exception column.
   */
  protected def outputDataType: StructType = new StructType()
    .add($(outputCol), Image.columnSchema)
    .add("exception", StringType)

  override def transformSchema(schema: StructType): StructType = {

    validateInputCol(schema, $(inputCol), Image.columnSchema)
    schema.add(StructField($(outputCol), Image.columnSchema, false))
  }

  def setInputCol(value: String): this.type = set(inputCol, value)

  def setOutputCol(value: String): this.type = set(outputCol, value)

  /**
   * The image is taken by name, so it is evaluated only when the body uses it.
   */
  def transformImage(image: => BufferedImage): BufferedImage = {
    image
  }

  // Value can be null. So we need to guard for null values and return null
  protected def transformUDF: UserDefinedFunction = udf(
    (input: Row, exception: String)  => {

      log.info(s"Run $uid transformer")
      // Parsing the row, converting it and transforming all run inside the Try, so any of them
      // throwing ends in `Failure`.
      val outputImage = Try {
        val image = Image(input)
        val inputImage = image.getAsBufferedImage
        Image(image.origin, this.transformImage(inputImage), image.resolution)
      }

      outputImage match {
        case Failure(e) =>
          if (input == null) {
            // Can't handle error without useful input.
            // At least one of columns where exception catch should not be null.
            // Return null as placeholder.
            (null, exception)
          } else {
            val sw = new StringWriter
            e.printStackTrace(new PrintWriter(sw))
            log.error(e.getMessage)
            log.error(sw.toString)
            (null, exception + s"$uid: ${e.getMessage}")
          }
        case Success(value) =>
          // A null result counts as a failure: the image becomes null and a message is appended to
          // the exception text.
          if (value == null){
            (null, exception + s"$uid: Error during processing image.")
          } else
            (value, exception)

      }
    }
    , outputDataType)

  def hasColumn(df: Dataset[_], path: String): Boolean = Try(df(path)).isSuccess

  override def transform(df: Dataset[_]): DataFrame = {
    checkValidScopeAndEnvironment(Scopes.ocrInference, Some(df.sparkSession))
    transformSchema(df.schema)
    // Starting from an empty string lets each transformer in a chain append its message to the
    // exception text.
    val dfWithException = Some(df).filter(_ => df.columns.contains("exception")).getOrElse {
      df.withColumn("exception", lit(""))
    }

    // For input columns [image, exception], this selects image plus the output image and the new
    // exception.
    val selCols = dfWithException.columns.filterNot(_ == "exception") :+ "tmp_result.*"
    dfWithException
      .withColumn("tmp_result",
      explode(array(transformUDF(df.col($(inputCol)), col("exception")))))
      .select(selCols.map(col): _*)
  }

}
