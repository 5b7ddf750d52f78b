/*
 * Recognizes handwritten text in an image column by running an ONNX model on each image and
 * turning the model's per-position class scores into a string. transform checks the input column,
 * then calls a UDF that returns a struct of the recognized text and an exception message built
 * from the row's existing exception value. That struct replaces the old exception column.
 * recognizeObjects opens a fresh ONNX session and environment for every image and closes both
 * before returning. The companion object adds readers for saved ONNX models and defaults for
 * pretrained lookup.
 */
package com.ixroren
package ocr
package transformers

import com.ixroren.ml.onnx.{HasOnnx, ReadOnnxModel, WriteOnnxModel}
import com.ixroren.nlp.ParamsAndFeaturesWritable
import com.ixroren.nlp.{
  HasCaseSensitiveProperties,
  HasPretrained,
  ParamsAndFeaturesReadable
}
import com.ixroren.ocr.schema.Image
import com.ixroren.ocr.transformers.param.HasInputValidator
import org.apache.spark.internal.Logging
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import org.apache.spark.ml.util.{DefaultParamsReadable, Identifiable}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.{col, udf}
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset, Row, SparkSession}

import java.awt.image.{BufferedImage, DataBufferByte}
import java.io.{PrintWriter, StringWriter}
import java.nio.FloatBuffer
import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

import ai.onnxruntime.OnnxTensor

import scala.util.{Failure, Success, Try}

class ImageHandwrittenTextRecognizer(override val uid: String)
    extends Transformer
    with WriteOnnxModel
    with HasOnnx
    with ParamsAndFeaturesWritable
    with HasCaseSensitiveProperties
    with HasInputCol
    with HasOutputCol
    with HasInputValidator
    with ImageProcessing
    with Logging {

  def this() = this(Identifiable.randomUID("IMAGE_HANDWRITTEN_TEXT_RECOGNITION"))

  def setInputCol(value: String): this.type = set(inputCol, value)

  def setOutputCol(value: String): this.type = set(outputCol, value)

  setDefault(inputCol -> "image", outputCol -> "handwritten_text")

  protected def outputDataType: StructType = new StructType()
    .add($(outputCol), StringType, nullable = true)
    .add("exception", StringType)

  def transformSchema(schema: StructType): StructType = {
    schema.add(StructField($(outputCol), StringType, nullable = false))
  }

  protected def transformUDF: UserDefinedFunction =
    udf(
      (input: Row, exception: String) => {
        logInfo(s"Run $uid")
        // Try wraps both the Image conversion and the recognition, so a null row or a model error
        // becomes a Failure instead of failing the Spark task.
        val text = Try(recognizeObjects(Image(input).getAsBufferedImage))

        text match {
          // A null input gives a null text and passes the incoming exception through unchanged,
          // with no logging.
          case Failure(_) if input == null =>
            (null, exception)
          // Other failures log the full stack trace and append the uid and the error to the
          // existing exception text.
          case Failure(e) =>
            log.info(
              s"Fail in $uid. $e")
            val sw = new StringWriter

            e.printStackTrace(new PrintWriter(sw))
            log.error(sw.toString)
            (null, exception + s"$uid: $e: ${e.getMessage}")
          case Success(null) => (null, exception + s" $uid: Error during run.")
          case Success(text) => (text, exception)
        }
      },
      outputDataType)

  def transform(df: Dataset[_]): DataFrame = {
    validateInputCol(df.schema, $(inputCol), Image.columnSchema)

    /** drop the old exception column and expand the result struct at the end */
    val selCols = df.columns.filterNot(_ == "exception") :+ "tmp_result.*"
    // tmp_result reads the old exception column before the select drops it, so messages carry over
    // from that column instead of being lost.
    df
      .withColumn("tmp_result", transformUDF(df.col($(inputCol)), col("exception")))
      .select(selCols.map(col): _*)
  }

  /**
   * Model class index i decodes to charsetIAM(i); any index at or past its length decodes to the
   * empty string.
   */
  val charsetIAM: Array[String] =
    " !\"#&'()*+,-./0123456789:;?ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
      .map(x => x.toString)
      .toArray

  def recognizeObjects(image: BufferedImage): String = {
    val (sess, env) = createOnnxSession()
    try {
      val names = sess.getOutputNames.asScala.toList

      // Only single-channel 8-bit images pass, because the data buffer is read as one byte per
      // pixel.
      assert(image.getType == BufferedImage.TYPE_BYTE_GRAY)
      val shapeWidth: Int = image.getWidth
      val shapeHeight: Int = image.getHeight

      // Number of output positions, one per 8 pixels of width rounded up; for example width 100
      // gives 13.
      val NDIM = scala.math.ceil(shapeWidth.toDouble / 8.0).toInt

      val imgData: Array[Byte] = image.getData().getDataBuffer().asInstanceOf[DataBufferByte].getData

      // Masking makes signed bytes 0..255, so byte -1 becomes 255 and then 1.0f.
      val imgDataInt: Array[Int] = imgData.map(x => x.toInt & 0xff)

      val imgDataFloat: Array[Float] = imgDataInt.map(x => (x.toFloat / 255.0).toFloat)

      // Repeating the gray plane three times gives the channel-first layout that the shape (1, 3,
      // H, W) describes.
      val imgDataFloat3c: Array[Float] = imgDataFloat ++ imgDataFloat ++ imgDataFloat

      val buf: FloatBuffer = FloatBuffer.wrap(imgDataFloat3c)

      val dimensions: Array[Long] = Array(1, 3, shapeHeight, shapeWidth)

      val inp = OnnxTensor.createTensor(env, buf, dimensions)

      // The input tensor is closed whether or not run throws.
      val result = try sess.run(Map("input" -> inp).asJava) finally inp.close()

      /** use the first model output */
      val optResult = result.get(names.head)

      try if (optResult.isPresent) {
        val predictionsRaw: Array[Float] = optResult.get.asInstanceOf[OnnxTensor].getFloatBuffer.array()

        // The flat output is cut into rows of NDIM and then transposed, so each row holds the
        // class scores for one position; the argmax picks a class per position. With width 16,
        // NDIM is 2 and two indices result.
        val predictions = predictionsRaw.grouped(NDIM).toArray.transpose.map(x => x.indices.maxBy(x))

        val res = ArrayBuffer[String]()

        /** collapse repeated predictions; indices beyond the charset map to nothing */
        val lens = predictions.length
        for (i <- 0 until lens) {
          // Only consecutive repeats are dropped; predictions [5,5,0,5] keep 5,0,5.
          if ((i == 0) || !(predictions(i) == predictions(i - 1))) {
            val c = if (predictions(i) < charsetIAM.length) charsetIAM(predictions(i)) else ""
            res += c
          }
        }

        res.toArray.mkString("")
      } else "" finally result.close()
    } finally {
      // Closing here frees the session and environment built for this single image.
      sess.close()
      env.close()
    }
  }

  override def onWrite(path: String, spark: SparkSession): Unit = {
    writeOnnxModel(path, spark, _model.get.value)
  }

  override def copy(extra: ParamMap): ImageHandwrittenTextRecognizer = defaultCopy(extra)

}

trait ReadImageHandwrittenTextRecognizerModel
    extends ReadOnnxModel[ImageHandwrittenTextRecognizer] {
  this: ParamsAndFeaturesReadable[ImageHandwrittenTextRecognizer] =>

  /**
   * Builds a fresh transformer and loads its ONNX model from the given folder.
   */
  def loadOnnxModel(folder: String, spark: SparkSession): ImageHandwrittenTextRecognizer =
    new ImageHandwrittenTextRecognizer().setOnnxModel(spark, folder)

  // Registers readOnnx so that loading a saved transformer also restores its model.
  addReader(readOnnx)
}

trait ReadableImageHandwrittenTextRecognizer
    extends ParamsAndFeaturesReadable[ImageHandwrittenTextRecognizer]
    with HasPretrained[ImageHandwrittenTextRecognizer] {
  override val defaultModelName: Some[String] = Some("image_handwritten_text_recognition")

  override val defaultLang: String = "en"

  override lazy val defaultLoc: String = "public/ocr/models/"
}

object ImageHandwrittenTextRecognizer
    extends DefaultParamsReadable[ImageHandwrittenTextRecognizer]
    with ReadableImageHandwrittenTextRecognizer
    with ReadImageHandwrittenTextRecognizerModel
    with Serializable
