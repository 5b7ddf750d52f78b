package com.ixroren.ocr.transformers

import com.ixroren.ocr.AdaptiveImageProcessing
import org.apache.spark.ml.param._
import org.apache.spark.ml.util.{DefaultParamsReadable, Identifiable}

import java.awt.image.BufferedImage

/** Scales a given image according to the given scale factor.
  *
  * The scale factor can be defined in two ways. Either you set the same scale factor for width and
  * height or you define the width and height independently. Width and height, when set to non-zero
  * values, take precedence over the scale factor.
  *
  * Example of the same scale factor for width and height:
  * {{{
  * imageScaler = new ImageScaler() \
  *   .setInputCol("image") \
  *   .setOutputCol("scaled_image") \
  *   .setScaleFactor(2.0) \
  *   .setKeepRatio(true)
  * }}}
  *
  * Example of independent width and height:
  * {{{
  * imageScaler = new ImageScaler() \
  *   .setInputCol("image") \
  *   .setOutputCol("scaled_image") \
  *   .setWidth(500) \
  *   .setHeight(500) \
  *   .setKeepRatio(false)
  * }}}
  *
  * The [[com.ixroren.ocr.transformers.ImageScaler ImageScaler]] comes with following
  * parameters.
  *
  *   - scale factor: Scale Factor for resize image (Float).
  *   - keepRatio: Keep original ratio of image (Boolean).
  *   - width: Width of image (Integer)
  *   - height: Height of image (Integer)
  *
  * @see
  *   [[BinaryToImage]] to load images.
  * @param uid
  *   required uid for storing annotator to disk
  * @groupname anno Annotator types
  * @groupdesc anno
  *   Required input and expected output annotator types
  * @groupname Ungrouped Members
  * @groupname param Parameters
  * @groupname setParam Parameter setters
  * @groupname getParam Parameter getters
  * @groupname Ungrouped Members
  * @groupprio param  1
  * @groupprio anno  2
  * @groupprio Ungrouped 3
  * @groupprio setParam  4
  * @groupprio getParam  5
  * @groupdesc param
  *   A list of (hyper-)parameter keys this annotator can take. Users can set and get the
  *   parameter values through setters and getters, respectively.
  */
class ImageScaler(override val uid: String) extends ImageTransformer with AdaptiveImageProcessing {

  def this() = this(Identifiable.randomUID("IMAGE_SCALER"))

  /** Scale Factor for resize image. */
  final val scaleFactor = new FloatParam(this, "scaleFactor", "Scale Factor for resize image.")

  /** Keep original ratio of image. */
  final val keepRatio = new BooleanParam(this, "keepRatio", "Keep original ratio of image.")

  /** Width of image. */
  final val width = new IntParam(this, "width", "Width of image.")

  /** Height of image. */
  final val height = new IntParam(this, "height", "Height of image.")

  /** @group setParam */
  def setScaleFactor(value: Float): this.type = set(scaleFactor, value)

  /** @group setParam */
  def setKeepRatio(value: Boolean): this.type = set(keepRatio, value)

  /** @group setParam */
  def setWidth(value: Int): this.type = set(width, value)

  /** @group setParam */
  def setHeight(value: Int): this.type = set(height, value)

  // width and height default to 0, meaning unset, so by default only a scaleFactor of 1 applies.
  setDefault(
    inputCol -> "image",
    outputCol -> "scaled_image",
    scaleFactor -> 1f,
    keepRatio -> false,
    width -> 0,
    height -> 0)

  override def transformImage(image: => BufferedImage): BufferedImage = {
    scaleImage(image, $(scaleFactor))
  }

  /**
   * width and height come from the params, not from arguments, so only the factor can vary per
   * call. A non-zero width or height overrides the factor.
   */
  def scaleImage(image: BufferedImage, scaleFactor: Float): BufferedImage = {

    // The size is truncated toward zero. A 333-pixel side at factor 1.5 gives 499, and a small
    // enough factor yields 0.
    var newWidth = (image.getWidth * scaleFactor).toInt
    var newHeight = (image.getHeight * scaleFactor).toInt

    // With both set, the given size is used exactly and the factor is ignored.
    if ($(width) != 0 && $(height) != 0) {
      newWidth = $(width)
      newHeight = $(height)
    }

    // With only width set, height follows the source aspect ratio. For example, 1000x500 with
    // width 400 gives 400 / 1000 * 500 = 200.
    if ($(width) != 0 && $(height) == 0) {
      newWidth = $(width)
      newHeight = (($(width)).toFloat / image.getWidth * image.getHeight).toInt
    }

    // With only height set, width follows the aspect ratio. For example, 1000x500 with height 100
    // gives 100 / 500 * 1000 = 200.
    if ($(width) == 0 && $(height) != 0) {
      newWidth = (($(height)).toFloat / image.getHeight * image.getWidth).toInt
      newHeight = $(height)
    }

    // The source image type and keepRatio are passed on unchanged together with the target size
    // computed above.
    reScaleImageKeepRatio(image, newWidth, newHeight, image.getType, $(keepRatio))

  }

  override def copy(extra: ParamMap): ImageScaler = defaultCopy(extra)

}

object ImageScaler extends DefaultParamsReadable[ImageScaler] with Serializable {
  override def load(path: String): ImageScaler = super.load(path)
}
