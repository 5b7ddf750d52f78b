/*
 * Base for Spark transformers that run an object detector over an image column; subclasses supply
 * detectObjects. transform checks the input column's schema, then runs a UDF on each row's image
 * together with the frame's existing exception column. The UDF returns a struct of coordinates and
 * updated exception text. Wrapping it in a one-element array and exploding keeps one output row
 * per input row. Selecting tmp_result.* then puts the struct's fields in place of the old
 * exception column.
 */
package com.ixroren.ocr.transformers

import com.ixroren.ocr.schema.Image._
import com.ixroren.ocr.schema._
import com.ixroren.ocr.transformers.param.HasInputValidator
import com.ixroren.ocr.ImageProcessing
import org.apache.spark.internal.Logging
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param._
import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import org.apache.spark.sql._
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._

import java.awt.image.BufferedImage
import java.io.{PrintWriter, StringWriter}
import scala.util.{Failure, Success, Try}

abstract class BaseImageDetector extends Transformer
  with HasInputCol
  with HasOutputCol
  with HasInputValidator
  with ImageProcessing
  with Logging {

  val scoreThreshold = new DoubleParam(this, "scoreThreshold", "Score threshold above which detection is considered as reliable")
  val outputLabels = new StringArrayParam(this, "outputLabels", "Array of the output labels")
  val labels = new StringArrayParam(this, "labels", "List of labels")

  def setInputCol(value: String): this.type = set(inputCol, value)
  def setOutputCol(value: String): this.type = set(outputCol, value)
  def setOutpuLabels(value: Array[String]): this.type = set(outputLabels, value)
  def setLabels(value: Array[String]): this.type = set(labels, value)

  /**
   * Ids past the end of labels fall back to "N/A". With three labels, id 2 gives the third label
   * and id 3 gives "N/A".
   */
  def getLabelName(id:Int): String = {
    if ($(labels).length > id) $(labels)(id) else "N/A"
  }

  def getLabels(): Array[String] = $(labels)

  /**
   * Field names here become top-level columns after tmp_result.* is expanded in transform.
   */
  protected def outputDataType: StructType = new StructType()
    .add($(outputCol), Coordinate.coordinatesType)
    .add("exception", StringType)

  /** requirement for pipeline transformation validation. It is called on fit() */
  override def transformSchema(schema: StructType): StructType = {
    // Only the coordinates column is declared. The exception column is expected to exist already
    // in the input.
    schema.add(StructField($(outputCol), Coordinate.coordinatesType, nullable = false))
  }

  /**
   * Implemented by each detector; receives the scoreThreshold param value from the UDF.
   */
  def detectObjects(image: BufferedImage, scoreThreshold:Double = 0.5): Array[Coordinate]

  protected def transformUDF: UserDefinedFunction = udf(

      (input: Row, exception: String) => {
      logInfo(s"Run ${this.uid}")
      // Both the conversion from Row to Image and the detection run inside Try, so any error
      // becomes a Failure handled below.
      val regions = Try {
        val image = Image(input)

        val inputImage = image.getAsBufferedImage

        detectObjects(inputImage, $(scoreThreshold))
      }

      regions match {
        // A null image row yields no regions and passes the incoming exception text through
        // unchanged, without logging.
        case Failure(e) if input == null => {
          (Seq.empty[Coordinate], exception)
        }
        // Appends this stage's uid and the error to whatever exception text earlier stages left,
        // so messages accumulate along a pipeline.
        case Failure(e) => {
          log.info(s"Fail in ${this.uid}. " + e)
          val sw = new StringWriter
          e.printStackTrace(new PrintWriter(sw))
          log.error(sw.toString)
          (Seq.empty[Coordinate], exception + this.uid + ": " + e + ": " + e.getMessage)
        }
        // A null array from detectObjects is treated as an error, not as zero regions.
        case Success(value) if value == null => {
          (Seq.empty[Coordinate], exception + " " + this.uid + ": " + "Error during run.")
        }
        case Success(regions) => (regions, exception)
      }
    },
    outputDataType
  )

  def transform(df: Dataset[_]): DataFrame = {
    validateInputCol(df.schema, $(inputCol), columnSchema)
    // The old exception column is dropped because the struct carries the updated one. The result
    // is the original columns, then outputCol, then exception.
    val selCols = df.columns.filterNot(_ == "exception") :+ "tmp_result.*"

    df.withColumn(
      "tmp_result",
      explode(array(transformUDF(df.col($(inputCol)), col("exception"))))
    ).select(selCols.map(col): _*)

  }

}
