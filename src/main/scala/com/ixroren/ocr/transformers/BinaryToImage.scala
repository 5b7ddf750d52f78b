/*
 * Decodes raw bytes into the OCR image schema inside a Spark transformer, using the first ImageIO
 * reader that recognises the content. The UDF hands the path and reader to processImage, then
 * wraps the outcome as a one-element array of (image, error) pairs in which exactly one side is
 * null.
 */
package com.ixroren.ocr.transformers

import com.ixroren.ocr.schema.Image
import com.ixroren.license.Licensed
import org.apache.spark.ml.param._
import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import org.apache.spark.ml.util.{DefaultParamsReadable, Identifiable}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.udf
import org.apache.spark.sql.types.ArrayType

import java.io.{ByteArrayInputStream, PrintWriter, StringWriter}
import javax.imageio.ImageIO
import scala.util.{Failure, Success, Try}

/**
  * Loads into OCR Image schema from binary content.
  */
class BinaryToImage(override val uid: String)
    extends BaseImageTransformer
    with HasInputCol
    with HasOutputCol
    with Licensed {

  def this() = this(Identifiable.randomUID("BINARY_TO_IMAGE"))

  override def copy(extra: ParamMap): BinaryToImage = defaultCopy(extra)

  /** User-Defined Function for loading image from binary content. */
  override protected def transformUDF: UserDefinedFunction = udf(

    (path: String, content: Array[Byte]) => {
      // Try catches any exception from opening the stream, from reader lookup or from
      // processImage, so a bad row yields an error entry instead of failing the job.
      val img = Try {
        val inputStream = ImageIO.createImageInputStream(new ByteArrayInputStream(content))
        val imageReaders = ImageIO.getImageReaders(inputStream)

        if (imageReaders.hasNext) {
          val reader = imageReaders.next()
          reader.setInput(inputStream)
          // The finally block releases the reader and closes the stream whether processing returns
          // or throws.
          try processImage(path, reader, 0) finally { reader.dispose(); inputStream.close() }
        } else {
          // With no reader to own the stream, it is closed here before the failure is raised.
          inputStream.close()
          throw new Exception("Can't open file as image.")
        }
      }

      // A null or None result is reported with the same message as unreadable bytes, and every
      // error text starts with this transformer's uid.
      val result: Seq[(Option[Image], String)] = img match {
        case Failure(e) =>
          log.error(e.getMessage)
          val sw = new StringWriter
          e.printStackTrace(new PrintWriter(sw))
          log.error(sw.toString)
          Seq((null, s"$uid:${e.getMessage}"))
        case Success(null) => Seq((null, s"$uid: Can't open file as image."))
        case Success(None) => Seq((null, s"$uid: Can't open file as image."))
        case Success(value) => Seq((value, null))
      }

      result
    },
    ArrayType(outputDataType))

}

/**
 * The companion object lets saved instances be loaded through the default Spark params reader.
 */
object BinaryToImage extends DefaultParamsReadable[BinaryToImage] with Serializable {

  override def load(path: String): BinaryToImage = super.load(path)
}
