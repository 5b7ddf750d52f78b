// Stand-in for dcm4che (not served by any registry reached here), written from this project's
// callers: the image pixel module of an image (8-bit grey, 16-bit grey, or else 8-bit RGB).
package org.dcm4che3.image

import java.awt.image.{BufferedImage, DataBufferByte, DataBufferUShort}
import java.nio.{ByteBuffer, ByteOrder}

import org.dcm4che3.data.{Attributes, Tag, VR}

object BufferedImageUtils {

  def toImagePixelModule(bi: BufferedImage, attrs: Attributes): Attributes = {
    val (samples, bits, pixels) = bi.getType match {
      case BufferedImage.TYPE_BYTE_GRAY =>
        (1, 8, bi.getRaster.getDataBuffer.asInstanceOf[DataBufferByte].getData.clone())
      case BufferedImage.TYPE_USHORT_GRAY =>
        val data = bi.getRaster.getDataBuffer.asInstanceOf[DataBufferUShort].getData
        val buf = ByteBuffer.allocate(data.length * 2).order(ByteOrder.LITTLE_ENDIAN)
        data.foreach(buf.putShort)
        (1, 16, buf.array())
      case _ =>
        val rgb = new Array[Byte](bi.getWidth * bi.getHeight * 3)
        for (y <- 0 until bi.getHeight; x <- 0 until bi.getWidth) {
          val p = bi.getRGB(x, y); val i = (y * bi.getWidth + x) * 3
          rgb(i) = (p >> 16).toByte; rgb(i + 1) = (p >> 8).toByte; rgb(i + 2) = p.toByte
        }
        (3, 8, rgb)
    }
    attrs.setInt(Tag.SamplesPerPixel, VR.US, samples)
    attrs.setString(Tag.PhotometricInterpretation, VR.CS, if (samples == 1) "MONOCHROME2" else "RGB")
    if (samples == 3) attrs.setInt(Tag.PlanarConfiguration, VR.US, 0)
    attrs.setInt(Tag.Rows, VR.US, bi.getHeight)
    attrs.setInt(Tag.Columns, VR.US, bi.getWidth)
    attrs.setInt(Tag.BitsAllocated, VR.US, bits)
    attrs.setInt(Tag.BitsStored, VR.US, bits)
    attrs.setInt(Tag.HighBit, VR.US, bits - 1)
    attrs.setInt(Tag.PixelRepresentation, VR.US, 0)
    attrs.setBytes(Tag.PixelData, if (bits == 8) VR.OB else VR.OW, pixels)
    attrs
  }

}
