/*
 * Turns a column of base64 strings into images. Each payload is decoded and read by the first
 * ImageIO reader that claims its format, then converted by processImage from the base transformer.
 * Each row's outcome becomes a one-element sequence holding an (image, error) pair, so a row that
 * fails keeps its place and carries a message prefixed with the uid instead of an image.
 */
package com.ixroren.ocr.transformers

import com.ixroren.license.Licensed
import org.apache.spark.ml.param._
import org.apache.spark.ml.param.shared._
import org.apache.spark.ml.util._
import org.apache.spark.sql._
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{ArrayType, StringType}

import java.io.{ByteArrayInputStream, PrintWriter, StringWriter}
import java.util.Base64
import javax.imageio.ImageIO
import scala.util.{Failure, Success, Try}

class Base64ToImage(override val uid: String)
  extends BaseImageTransformer
    with HasInputCol
    with HasOutputCol
    with Licensed {

  def this() = {
    this(Identifiable.randomUID("BASE64_TO_IMAGE"))
  }

  // Decodes the base64 payload and reads it with the first matching ImageIO reader
  override protected def transformUDF: UserDefinedFunction = udf(
    (name: String, base64str: String) => {

      // Failures in any step land in the Failure branch below rather than escaping the UDF. These
      // include invalid base64 from the decoder and the missing-reader exception.
      val img = Try {
        val content = Base64.getDecoder.decode(base64str)
        val inputStream = ImageIO.createImageInputStream(new ByteArrayInputStream(content))
        val imageReaders = ImageIO.getImageReaders(inputStream)

        if (imageReaders.hasNext) {
          val reader = imageReaders.next
          reader.setInput(inputStream)
          // Only page index 0 is read. The finally block releases the reader and the stream
          // whether processImage returns or throws.
          try processImage(name, reader, 0) finally { reader.dispose(); inputStream.close() }
        } else {
          // No reader took ownership of the stream, so it is closed here before signalling the
          // failure.
          inputStream.close()
          throw new Exception("Can't open file as image.")
        }
      }

      // In every branch exactly one side of the pair is null: the image on failure, the message on
      // success.
      img match {
        case Failure(e) =>
          log.error(e.getMessage)
          val sw = new StringWriter
          e.printStackTrace(new PrintWriter(sw))
          log.error(sw.toString)
          Seq((null, s"${uid}:${e.getMessage}"))
        // A null or None result from processImage is reported as an error rather than passed on as
        // an image.
        case Success(value) if value == null || value.equals(None) =>
          Seq((null, s"${uid}: Can't open payload as image."))
        case Success(value) =>
          Seq((value, null))
      }
    },
    ArrayType(outputDataType)
  )

  /**
   * Both the payload column and originCol must be strings, or validation rejects the frame before
   * any decoding.
   */
  override def validateInputCols(df: Dataset[_]): Unit = {
    validateInputCol(df.schema, $(inputCol), StringType)
    validateInputCol(df.schema, $(originCol), StringType)
  }

  override def copy(extra: ParamMap): Base64ToImage = defaultCopy(extra)
}

/**
 * Lets a saved pipeline stage be reloaded with its params through DefaultParamsReadable.
 */
object Base64ToImage extends DefaultParamsReadable[Base64ToImage] with Serializable {
  override def load(path: String): Base64ToImage = super.load(path)
}
