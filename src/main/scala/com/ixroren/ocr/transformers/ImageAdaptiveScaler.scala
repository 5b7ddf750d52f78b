/*
 * Rescales an image so that the font height found by detectFontSize becomes desiredSize pixels,
 * and falls back to the inherited scaleFactor when no height is found. The companion object
 * reloads saved instances through Spark ML persistence.
 */
package com.ixroren.ocr.transformers

import java.awt.image.BufferedImage

import org.apache.spark.ml.param.{IntParam, ParamMap}
import org.apache.spark.ml.util.{DefaultParamsReadable, Identifiable}

class ImageAdaptiveScaler(override val uid: String) extends ImageScaler {
  def this() = this(Identifiable.randomUID("IMAGE_ADAPTIVE_SCALER"))

  val desiredSize = new IntParam(this, "desiredSize",
    "Desired height of the font in pixels")

  def setDesiredSize(value: Int): this.type = set(desiredSize, value)

  override def transformImage(image: => BufferedImage): BufferedImage = {
    // Scale so the detected font height matches desiredSize; fall back to scaleFactor
    val factor = detectFontSize(image)
      .map(_.toFloat)
      .map($(desiredSize) / _)
      .getOrElse($(scaleFactor))

    scaleImage(image, factor)
  }

  override def copy(extra: ParamMap): ImageAdaptiveScaler = defaultCopy(extra)

  setDefault(desiredSize -> 34)

}

object ImageAdaptiveScaler extends DefaultParamsReadable[ImageAdaptiveScaler] with Serializable {
  override def load(path: String): ImageAdaptiveScaler = super.load(path)
}
