/*
 * Holds the output image's BufferedImage type code and maps it to the matching PDFBox rendering
 * type.
 */
package com.ixroren.ocr.transformers.param

import java.awt.image.BufferedImage

import org.apache.pdfbox.rendering.ImageType
import org.apache.spark.ml.param.{IntParam, Params}

trait HasImageType extends Params {

  /** BufferedImage type of the output image. */
  final val imageType = new IntParam(this, "imageType", "Type of the output image.")

  def getImageType(): Int = $(imageType)

  def setImageType(value: Int): this.type = set(imageType, value)

  /**
   * BYTE_BINARY maps to BINARY, BYTE_GRAY to GRAY, both alpha types to ARGB, and any other code,
   * such as TYPE_3BYTE_BGR, to RGB.
   */
  def getPdfBoxImageType(): ImageType = $(imageType) match {
    case BufferedImage.TYPE_BYTE_BINARY => ImageType.BINARY
    case BufferedImage.TYPE_BYTE_GRAY => ImageType.GRAY
    case BufferedImage.TYPE_INT_ARGB | BufferedImage.TYPE_4BYTE_ABGR => ImageType.ARGB
    case _ => ImageType.RGB
  }

}
