package com.ixroren.ocr

import java.awt.{Color, RenderingHints}
import java.awt.image.BufferedImage

/**
 * Pixel-level helpers shared by the image transformers and the PDF page reader.
 */
trait ImageProcessing {

  def signedByte2UnsignedInt(byte: Byte): Int = byte & 0xFF

  def unsignedInt2signedByte(value: Int): Byte = value.toByte

  def convertToGrayScale(img: BufferedImage): BufferedImage = convertToType(img, BufferedImage.TYPE_BYTE_GRAY)

  def convertToType(img: BufferedImage, imageType: Int): BufferedImage = {
    val dest = new BufferedImage(img.getWidth, img.getHeight, imageType)
    val g = dest.createGraphics()
    g.drawImage(img, 0, 0, Color.WHITE, null)
    g.dispose()
    dest
  }

  /** Scales to exactly newWidth x newHeight. */
  def reScaleImage(img: BufferedImage, newWidth: Int, newHeight: Int, imageType: Int): BufferedImage = {
    val dest = new BufferedImage(newWidth, newHeight, imageType)
    val g = dest.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
    g.drawImage(img, 0, 0, newWidth, newHeight, Color.WHITE, null)
    g.dispose()
    dest
  }

  /** With keepRatio the image is scaled to fit inside newWidth x newHeight, keeping its proportions. */
  def reScaleImageKeepRatio(img: BufferedImage, newWidth: Int, newHeight: Int, imageType: Int,
                            keepRatio: Boolean): BufferedImage = {
    if (keepRatio) {
      val factor = math.min(newWidth.toDouble / img.getWidth, newHeight.toDouble / img.getHeight)
      reScaleImage(img, (img.getWidth * factor).toInt, (img.getHeight * factor).toInt, imageType)
    } else reScaleImage(img, newWidth, newHeight, imageType)
  }

  /** Rotates by angle degrees about the centre on a canvas of the same size; uncovered pixels are
   * black, or white with keepWhite. */
  def rotate(img: BufferedImage, angle: Double, keepWhite: Boolean = false,
             imageType: Int = BufferedImage.TYPE_BYTE_GRAY): BufferedImage = {
    val dest = new BufferedImage(img.getWidth, img.getHeight, imageType)
    val g = dest.createGraphics()
    g.setColor(if (keepWhite) Color.WHITE else Color.BLACK)
    g.fillRect(0, 0, img.getWidth, img.getHeight)
    g.rotate(math.toRadians(angle), img.getWidth / 2.0, img.getHeight / 2.0)
    g.drawImage(img, 0, 0, null)
    g.dispose()
    dest
  }

  /** Grey pixels above threshold become 0, the others maxVal. */
  def thresholdAndInvert(img: BufferedImage, threshold: Int, maxVal: Int): BufferedImage = {
    val gray = convertToGrayScale(img)
    val raster = gray.getRaster
    for (y <- 0 until gray.getHeight; x <- 0 until gray.getWidth) {
      raster.setSample(x, y, 0, if (raster.getSample(x, y, 0) > threshold) 0 else maxVal)
    }
    gray
  }

}
