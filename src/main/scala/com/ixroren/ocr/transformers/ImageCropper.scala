/*
 * Crops each image to an explicit rectangle or, when that rectangle has no positive area, to one
 * of nine preset square positions chosen by an integer code. transformImage reads both params and
 * passes the image to cropImage. cropImage picks the region, cuts it with getSubimage and redraws
 * it into a new BufferedImage. With the defaults (rectangle 0,0,0,0 and TOP_LEFT), every image is
 * cropped by the TOP_LEFT square rule.
 */
package com.ixroren.ocr.transformers

import java.awt.Rectangle
import java.awt.image.BufferedImage
import com.ixroren.ocr.CropSquareType.CropSquareType
import com.ixroren.ocr.{AdaptiveImageProcessing, CropSquareType}
import com.ixroren.ocr.transformers.param.CropRectangleParam
import org.apache.spark.ml.param.{IntParam, ParamMap}
import org.apache.spark.ml.util.{DefaultParamsReadable, Identifiable}

class ImageCropper(override val uid: String) extends ImageTransformer with AdaptiveImageProcessing {
  def this() = this(Identifiable.randomUID("IMAGE_CROPPER"))

  /**
   * Takes priority over cropSquareType only when both its width and height are above zero.
   */
  final val cropRectangle = new CropRectangleParam(this, "cropRectangle", "image cropped to this rectangle")
  /**
   * Holds the integer code of a CropSquareType position; it is decoded by
   * CropSquareType.fromCropType on each call.
   */
  final val cropSquareType = new IntParam(this, "cropSquareType", "Image Rectangle")

  setDefault(
    inputCol -> "image",
    outputCol -> "cropped_image",
    cropSquareType -> CropSquareType.TOP_LEFT.cropSquareType,
    cropRectangle -> new Rectangle(0, 0, 0, 0)
  )

  def setCropRectangle(value: Rectangle): this.type = {
    set(cropRectangle, value)
  }

  def setCropSquareType(value: Int): this.type = {
    set(cropSquareType, value)
  }

  def getCropSquareType: Int = {
    $(cropSquareType)
  }

  def getCropRectangle: Rectangle = {
    $(cropRectangle)
  }

  /**
   * The by-name image is evaluated once, when it is bound to cropImage's strict parameter.
   * Option(...) turns a null rectangle into None, so the square type is used.
   */
  override def transformImage(image: => BufferedImage): BufferedImage = cropImage(image, Option($(cropRectangle)), CropSquareType.fromCropType($(cropSquareType)))

  private def cropImage(bufferedImage: BufferedImage, rectangle: Option[Rectangle], cropSquareType: Option[CropSquareType]): BufferedImage = {
    val croppedImage = rectangle match {
      // For example, Rectangle(10, 20, 100, 50) yields the 100x50 region starting at (10, 20).
      // Java's getSubimage throws RasterFormatException if that region lies outside the image.
      case Some(rec) if rec.width > 0 && rec.height > 0 => bufferedImage.getSubimage(rec.x, rec.y, rec.width, rec.height)
      // Reached for a missing rectangle or one with zero or negative width or height, such as the
      // default 0,0,0,0.
      case _ => cropSquareType match {
        case Some(CropSquareType.TOP_LEFT) => {
          // Each branch has the same shape: the chosen position computes (x, y, w, h) from the
          // full image size, and that region is cut out.
          val (x, y, w, h) = CropSquareType.TOP_LEFT.squareCoords(bufferedImage.getWidth, bufferedImage.getHeight)
          bufferedImage.getSubimage(x, y, w, h)
        }
        case Some(CropSquareType.TOP_CENTER) => {
          val (x, y, w, h) = CropSquareType.TOP_CENTER.squareCoords(bufferedImage.getWidth, bufferedImage.getHeight)
          bufferedImage.getSubimage(x, y, w, h)
        }
        case Some(CropSquareType.TOP_RIGHT) => {
          val (x, y, w, h) = CropSquareType.TOP_RIGHT.squareCoords(bufferedImage.getWidth, bufferedImage.getHeight)
          bufferedImage.getSubimage(x, y, w, h)
        }
        case Some(CropSquareType.CENTER_LEFT) => {
          val (x, y, w, h) = CropSquareType.CENTER_LEFT.squareCoords(bufferedImage.getWidth, bufferedImage.getHeight)
          bufferedImage.getSubimage(x, y, w, h)
        }
        case Some(CropSquareType.CENTER) => {
          val (x, y, w, h) = CropSquareType.CENTER.squareCoords(bufferedImage.getWidth, bufferedImage.getHeight)
          bufferedImage.getSubimage(x, y, w, h)
        }
        case Some(CropSquareType.CENTER_RIGHT) => {
          val (x, y, w, h) = CropSquareType.CENTER_RIGHT.squareCoords(bufferedImage.getWidth, bufferedImage.getHeight)
          bufferedImage.getSubimage(x, y, w, h)
        }
        case Some(CropSquareType.BOTTOM_LEFT) => {
          val (x, y, w, h) = CropSquareType.BOTTOM_LEFT.squareCoords(bufferedImage.getWidth, bufferedImage.getHeight)
          bufferedImage.getSubimage(x, y, w, h)
        }
        case Some(CropSquareType.BOTTOM_CENTER) => {
          val (x, y, w, h) = CropSquareType.BOTTOM_CENTER.squareCoords(bufferedImage.getWidth, bufferedImage.getHeight)
          bufferedImage.getSubimage(x, y, w, h)
        }
        case Some(CropSquareType.BOTTOM_RIGHT) => {
          val (x, y, w, h) = CropSquareType.BOTTOM_RIGHT.squareCoords(bufferedImage.getWidth, bufferedImage.getHeight)
          bufferedImage.getSubimage(x, y, w, h)
        }
        // Codes that fromCropType does not map to one of the nine positions end here with a
        // RuntimeException.
        case _ => throw new RuntimeException(s"unsupported crop type")
      }
    }

    // copy the cropped region so it no longer shares the source raster
    val copy = new BufferedImage(croppedImage.getWidth, croppedImage.getHeight, croppedImage.getType)
    // getSubimage shares pixel data with the source, so the region is drawn into its own image of
    // the same size and type.
    val graphics = copy.createGraphics
    graphics.drawImage(croppedImage, 0, 0, null)
    // Frees the Graphics2D once the single draw is done.
    graphics.dispose()
    copy
  }

  override def copy(extra: ParamMap): ImageCropper = defaultCopy(extra)

}

/**
 * Companion used to load a saved ImageCropper with its rectangle and square type.
 */
object ImageCropper extends DefaultParamsReadable[ImageCropper] with Serializable {
  override def load(path: String): ImageCropper = super.load(path)
}
