// Stand-in for dcm4che (not served by any registry reached here), written from this project's
// callers: an ImageIO reader for uncompressed DICOM frames, 8- or 16-bit grey (16 bits mapped to 8
// through the window, or else the value range) and 8-bit RGB.
package org.dcm4che3.imageio.plugins.dcm

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Collections
import javax.imageio.stream.ImageInputStream
import javax.imageio.{ImageReadParam, ImageReader, ImageTypeSpecifier}

import org.dcm4che3.data.Tag
import org.dcm4che3.io.DicomInputStream

class DicomImageReader(spi: DicomImageReaderSpi) extends ImageReader(spi) {

  private var metadata: DicomMetaData = _

  private def meta: DicomMetaData = {
    if (metadata == null) {
      val in = getInput.asInstanceOf[ImageInputStream]
      val out = new ByteArrayOutputStream()
      val buf = new Array[Byte](65536)
      Iterator.continually(in.read(buf)).takeWhile(_ > 0).foreach(out.write(buf, 0, _))
      val (fmi, attrs) = DicomInputStream.read(out.toByteArray)
      metadata = new DicomMetaData(fmi, attrs)
    }
    metadata
  }

  override def setInput(input: Any, seekForwardOnly: Boolean, ignoreMetadata: Boolean): Unit = {
    super.setInput(input, seekForwardOnly, ignoreMetadata)
    metadata = null
  }

  private def attr(tag: Int, default: Int) = meta.getAttributes.getInt(tag, default)

  override def getNumImages(allowSearch: Boolean): Int =
    if (meta.getAttributes.contains(Tag.PixelData)) attr(Tag.NumberOfFrames, 1) else 0
  override def getWidth(imageIndex: Int): Int = attr(Tag.Columns, 0)
  override def getHeight(imageIndex: Int): Int = attr(Tag.Rows, 0)
  override def getStreamMetadata: DicomMetaData = meta
  override def getImageMetadata(imageIndex: Int): Null = null
  override def getImageTypes(imageIndex: Int): java.util.Iterator[ImageTypeSpecifier] = Collections.singletonList(
    ImageTypeSpecifier.createFromBufferedImageType(if (attr(Tag.SamplesPerPixel, 1) == 3) BufferedImage.TYPE_3BYTE_BGR
    else BufferedImage.TYPE_BYTE_GRAY)).iterator()

  /**
   * Pixel data must be uncompressed 8-bit data or 16-bit grey, and param is ignored here, while
   * dcm4che's reader also decodes compressed transfer syntaxes and takes window settings from a
   * DicomImageReadParam.
   */
  override def read(imageIndex: Int, param: ImageReadParam): BufferedImage = {
    val attrs = meta.getAttributes
    val (w, h, samples, bits) = (getWidth(0), getHeight(0), attr(Tag.SamplesPerPixel, 1), attr(Tag.BitsAllocated, 8))
    require(imageIndex < getNumImages(true), s"No frame $imageIndex")
    require(bits == 8 || (bits == 16 && samples == 1), s"Unsupported pixels: $samples samples of $bits bits")
    val size = w * h * samples * bits / 8
    val data = attrs.getBytes(Tag.PixelData).slice(imageIndex * size, (imageIndex + 1) * size)
    val invert = attrs.getString(Tag.PhotometricInterpretation) == "MONOCHROME1"
    if (samples == 3) {
      val img = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR)
      val planar = attr(Tag.PlanarConfiguration, 0) == 1
      for (y <- 0 until h; x <- 0 until w; c <- 0 until 3) {
        val i = y * w + x
        img.getRaster.setSample(x, y, c, data(if (planar) c * w * h + i else i * 3 + c) & 0xFF)
      }
      img
    } else {
      val values = if (bits == 8) data.map(_ & 0xFF) else {
        val raw = data.grouped(2).map(b => (b(0) & 0xFF) | (b(1) & 0xFF) << 8)
          .map(v => if (attr(Tag.PixelRepresentation, 0) == 1) v.toShort.toInt else v).toArray
        val (center, width) = (Option(attrs.getString(Tag.WindowCenter)), Option(attrs.getString(Tag.WindowWidth))) match {
          case (Some(c), Some(wd)) => (c.toDouble, wd.toDouble)
          case _ => ((raw.max + raw.min) / 2.0, math.max(raw.max - raw.min, 1).toDouble)
        }
        raw.map(v => math.round(((v - center) / width + 0.5) * 255).toInt.max(0).min(255))
      }
      val img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY)
      img.getRaster.setPixels(0, 0, w, h, if (invert) values.map(255 - _) else values)
      img
    }
  }

}
