package com.ixroren.ocr

import java.awt.image.BufferedImage

/**
 * Reads grey levels (0..255) from an image without copying it.
 */
case class PixelHelper(img: BufferedImage) {

  def getGrayValue(x: Int, y: Int): Int = img.getType match {
    case BufferedImage.TYPE_BYTE_GRAY => img.getRaster.getSample(x, y, 0)
    case _ =>
      val rgb = img.getRGB(x, y)
      (((rgb >> 16) & 0xFF) * 299 + ((rgb >> 8) & 0xFF) * 587 + (rgb & 0xFF) * 114) / 1000
  }

}
