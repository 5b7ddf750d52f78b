/*
 * Binarizes images inside a Spark ML image transformer. transformImage reads the method param and
 * sends the image to a global Otsu threshold, or to a local Gaussian or Sauvola threshold. Each
 * path converts the input to an 8-bit gray BoofCV image and turns every pixel into 0 or 255. It
 * then copies the result into a new BufferedImage of the configured imageType. Only the local
 * methods read width and scale.
 */
package com.ixroren.ocr.transformers

import java.awt.image.BufferedImage

import boofcv.alg.filter.binary.GThresholdImageOps
import boofcv.io.image.ConvertBufferedImage
import boofcv.struct.ConfigLength
import boofcv.struct.image.GrayU8
import com.ixroren.ocr.{ImageProcessing, ThresholdingMethod}
import com.ixroren.ocr.transformers.param.HasImageType
import org.apache.spark.ml.param._
import org.apache.spark.ml.util.{DefaultParamsReadable, Identifiable}

/** image transformation for Binarize Images
  */
class ImageAdaptiveBinarizer(override val uid: String)
  extends ImageTransformer
    with ImageProcessing
    with HasImageType {

  def this() = this(Identifiable.randomUID("IMAGE_ADAPTIVE_BINARIZER"))

  /**
    * Width of square region
    */
  final val width = new FloatParam(this, "width", "Width of square region.")
  final def setWidth(value: Float): this.type = set(width, value)
  /**
   * Parses the text with toFloat, so text that is not a number throws NumberFormatException before
   * anything is set.
   */
  final def setWidth(value: String): this.type = set(width, value.toFloat)

  /**
   * Scale factor used to adjust threshold.
   */
  final val scale = new FloatParam(this, "scale", "Scale factor used to adjust threshold.")
  final def setScale(value: Float): this.type = set(scale, value)
  final def setScale(value: String): this.type = set(scale, value.toFloat)

  /**
   * Method
   */
  final val method = new Param[String](this, "method", "Method.")
  final def setMethod(value: String): this.type = set(method, value)

  setDefault(
    inputCol -> "image",
    outputCol -> "binarized_image",
    imageType -> BufferedImage.TYPE_BYTE_BINARY,
    width -> 90f,
    scale -> 1.1f,
    method -> ThresholdingMethod.GAUSSIAN
  )

  /**
   * Finds the param by its name through getParam, which throws when no param has that name, so
   * callers can set any param from a string key.
   */
  def setParam(param: String, value: Any): this.type = {
    set(getParam(param), value)
  }

  /**
    * Binarizes the image with the selected thresholding method
    * @param bi input image
    * @return binarized image
    */
  override def transformImage(bi: => BufferedImage): BufferedImage = {
    $(method) match {
      case ThresholdingMethod.OTSU => transformOtsu(bi)
      case ThresholdingMethod.GAUSSIAN => transformGaussian(bi)
      case ThresholdingMethod.SAUVOLA => transformSauvola(bi)
      // Any method string other than the three constants lands here, so an unknown method fails
      // when an image is transformed, not when it is set.
      case _ => throw new Exception(s"Method ${$(method)} is not supporting.")
    }
  }

  def transformOtsu(bi: => BufferedImage): BufferedImage = {
    log.info("Run Image Otsu Binarizer")

    val input = ConvertBufferedImage.convertFromSingle(bi, null, classOf[GrayU8])
    val binary = new GrayU8(input.width, input.height)

    // Picks one global threshold from the histogram over 0..255. With a threshold of 120, a pixel
    // of 120 becomes 0 and one of 121 becomes 255.
    val threshold = GThresholdImageOps.computeOtsu(input, 0, 255)

    // Apply the threshold to create a binary image
    for (y <- 0 until input.height) {
      // Row starts come from stride, not width, because BoofCV image rows may be padded. The inner
      // loop still runs exactly width times per row.
      var indexIn = input.startIndex + y * input.stride
      var indexOut = binary.startIndex + y * binary.stride
      for (_ <- input.width until 0 by -1) {
        binary.data(indexOut) = (if ((input.data(indexIn) & 0xFF) <= threshold) 0 else 255).toByte
        indexOut += 1
        indexIn += 1
      }
    }

    // bi is a by-name parameter, so every use of it evaluates the caller's expression again.
    val dest = new BufferedImage(bi.getWidth, bi.getHeight, $(imageType))

    ConvertBufferedImage.convertTo(binary, dest)
    dest
  }

  def transformSauvola(bi: => BufferedImage): BufferedImage = {
    log.info("Run Image Sauvola Binarizer")
    val input = ConvertBufferedImage.convertFromSingle(bi, null, classOf[GrayU8])
    val output = new GrayU8(input.width, input.height)

    // Thresholds each pixel against statistics of a fixed square window that is width pixels wide,
    // with scale passed as the adjustment factor. The result holds 0 or 1 values.
    GThresholdImageOps.localSauvola(input, output, ConfigLength.fixed($(width)), $(scale), false)

    val dest = new BufferedImage(bi.getWidth, bi.getHeight, $(imageType))

    // Binary image is 0 and 1 valued. Change it so that it's 0 to 255
    for (i <- output.data.indices) {
      output.data(i) = if (output.data(i) == 1) 255.toByte else 0
    }

    ConvertBufferedImage.convertTo(output, dest)
    dest
  }

  def transformGaussian(bi: => BufferedImage): BufferedImage = {
    log.info(s"Run Image Gaussian Binarizer: ${$(width)}, ${$(scale)}")

    val input = ConvertBufferedImage.convertFromSingle(bi, null, classOf[GrayU8])
    val output = new GrayU8(input.width, input.height)
    // Scratch images of the input's size that localGaussian uses for its intermediate results.
    val storage1 =  new GrayU8(input.width, input.height)
    val storage2 =  new GrayU8(input.width, input.height)

    GThresholdImageOps.localGaussian(input, output, ConfigLength.fixed($(width)), $(scale), false, storage1, storage2)

    // Binary image is 0 and 1 valued. Change it so that it's 0 to 255
    for (i <- output.data.indices) {
      output.data(i) = if (output.data(i) == 1) 255.toByte else 0
    }

    val dest = new BufferedImage(bi.getWidth, bi.getHeight, $(imageType))

    ConvertBufferedImage.convertTo(output, dest)
    dest
  }

  /**
   * Builds a new instance with the same uid and copies the set params, with values in extra taking
   * precedence.
   */
  override def copy(extra: ParamMap): ImageAdaptiveBinarizer = defaultCopy(extra)

}

object ImageAdaptiveBinarizer extends DefaultParamsReadable[ImageAdaptiveBinarizer] with Serializable {
  override def load(path: String): ImageAdaptiveBinarizer = super.load(path)
}
