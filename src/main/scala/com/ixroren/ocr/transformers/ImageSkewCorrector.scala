package com.ixroren.ocr.transformers

import java.awt.image.BufferedImage

import com.ixroren.ocr.AdaptiveImageProcessing
import com.ixroren.ocr.transformers.param.HasImageType
import org.apache.spark.ml.param.{BooleanParam, DoubleParam}
import org.apache.spark.ml.util.{DefaultParamsReadable, Identifiable}

/** Adaptive image skew correction.
  */
class ImageSkewCorrector(override val uid: String)
    extends ImageTransformer
    with HasImageType
    with AdaptiveImageProcessing {

  def this() = this(Identifiable.randomUID("IMAGE_SKEW_CORRECTOR"))

  /** Enable/disable adaptive skew correction (Default: `true`)
    *
    * @group param
    */
  final val automaticSkewCorrection = new BooleanParam(
    this,
    "automaticSkewCorrection",
    "Enable/disable adaptive skew correction.")

  /** Half the angle(in degrees) that will be considered for correction (Default: `5.0`)
    *
    * @group param
    */
  final val halfAngle = new DoubleParam(
    this,
    "halfAngle",
    "Half the angle(in degrees) that will be considered for correction.")

  /** The step size(in degrees) that will be used for generating correction angle candidates
    *
    * (Default: `1.0`)
    *
    * @group param
    */
  final val resolution = new DoubleParam(
    this,
    "resolution",
    "The step size(in degrees) that will be used for generating correction angle candidates.")

  /** Rotation angle (Default: `0`)
    *
    * @group param
    */
  final val rotationAngle = new DoubleParam(this, "rotationAngle", "Rotation angle.")

  // These defaults apply to any param that is not set explicitly.
  setDefault(
    inputCol -> "image",
    outputCol -> "corrected_image",
    halfAngle -> 5.0,
    resolution -> 1.0,
    automaticSkewCorrection -> true,
    rotationAngle -> 0.0,
    imageType -> BufferedImage.TYPE_BYTE_GRAY)

  /** Enable/disable adaptive skew correction (Default: `true`)
    *
    * @group setParam
    */
  def setAutomaticSkewCorrection(value: Boolean): this.type = set(automaticSkewCorrection, value)

  /** Half the angle(in degrees) that will be considered for correction (Default: `5.0`)
    *
    * @group setParam
    */
  def setHalfAngle(value: Double): this.type = set(halfAngle, value)

  /** The step size(in degrees) that will be used for generating correction angle candidates
    *
    * (Default: `1.0`)
    *
    * @group setParam
    */
  def setResolution(value: Double): this.type = set(resolution, value)

  /** Rotation angle (Default: `0`)
    *
    * @group setParam
    */
  def setRotationAngle(value: Double): this.type = set(rotationAngle, value)

  /** Correct the skew of the input image
    *
    * @param image
    * Input image
    * @return
    * Corrected image
    */
  override def transformImage(image: => BufferedImage): BufferedImage = {

    // When automatic correction is off, the Option is empty and the fixed rotationAngle is applied.
    val skewCorrected = Option($(automaticSkewCorrection))
      .filter(_ == true)
      .map(_ => {
        // The image parameter is by-name, so each use below evaluates it again; with correction
        // on, it is evaluated twice.
        val correctionAngle =
          // The angle is measured on a thresholded and inverted copy. The rotation below is
          // applied to the original image.
          detectSkewAngle(thresholdAndInvert(image, 205, 255), $(halfAngle), $(resolution))
        rotate(image, correctionAngle, keepWhite = true, $(imageType))
      })

    skewCorrected
      .getOrElse(rotate(image, $(rotationAngle)))
  }

}

/**
 * The companion object gives Spark ML a reader, so a saved corrector can be loaded with its
 * params. The load override keeps the return type as ImageSkewCorrector.
 */
object ImageSkewCorrector extends DefaultParamsReadable[ImageSkewCorrector] with Serializable {
  override def load(path: String): ImageSkewCorrector = super.load(path)
}
