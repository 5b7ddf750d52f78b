package com.ixroren.ocr.transformers

import org.apache.spark.ml.param.{IntParam, ParamMap}
import org.apache.spark.ml.util.{DefaultParamsReadable, Identifiable}
import java.awt.image.{BufferedImage, DataBufferByte}
import java.awt.image.BufferedImage.TYPE_BYTE_GRAY

class ImageErosion(override val uid: String) extends ImageTransformer {

  def this() = this(Identifiable.randomUID("IMAGE_EROZION"))

  final val kernelSize = new IntParam(this, "kernelSize", "Kernel size.")

  setDefault(
    inputCol -> "image",
    outputCol -> "eroded_image",
    kernelSize -> 2
  )

  final def setKernelSize(value: Int): this.type = set(kernelSize, value)

  /* convert a signed byte holding an unsigned value to an int */
  def fromUnsigned(byte: Byte): Int = {
    if (byte >= 0) byte else byte + 256
  }

  // convert an unsigned value back to a signed byte
  def fromSigned(integer: Int): Byte = {
    // For example, 200 becomes -56.
    if (integer >= 0 && integer < 128) integer.toByte else (integer - 256).toByte
  }

  override def transformImage(bi: => BufferedImage): BufferedImage = {

    // Drawing into a gray image yields one byte per pixel for any input type.
    val gray: BufferedImage = new BufferedImage(bi.getWidth, bi.getHeight, TYPE_BYTE_GRAY)
    val g = gray.createGraphics()
    g.drawImage(bi, 0, 0, null)
    g.dispose()
    val dest: BufferedImage = new BufferedImage(bi.getWidth, bi.getHeight, TYPE_BYTE_GRAY)
    /* Set a destination data buffer for the eroded image */
    val outputData: Array[Byte] = dest.getRaster.getDataBuffer.asInstanceOf[DataBufferByte].getData
    val inputData: Array[Byte] = gray.getRaster.getDataBuffer.asInstanceOf[DataBufferByte].getData

    // convert signed bytes (grayscale images) to unsigned int values
    val converted: Array[Int] = inputData.map { byte =>
      fromUnsigned(byte)
    }

    val width = bi.getWidth
    // Row offsets step by whole rows (width bytes per row), giving a (2k+1)x(2k+1) window;
    // kernelSize 2 means 25 samples.
    val rowIdxs = Range(-$(kernelSize), $(kernelSize) + 1).map(_ * width)
    val colIdxs = Range(-$(kernelSize), $(kernelSize) + 1)
    // Each index writes only its own output byte and only reads converted, so iterations are
    // independent.
    outputData.indices.par.foreach { idx =>
      var acc: Int = Int.MaxValue
      for {
        ri <- rowIdxs
        ci <- colIdxs
      } {
        val index = idx + ri + ci
        // Offsets outside the image (above, below, or past either side of the row) are skipped,
        // so the minimum covers in-range neighbours only. Offset 0 is always in range, so acc
        // ends within 0..255.
        if (index > -1 && index < converted.length && idx % width + ci > -1 && idx % width + ci < width &&
          acc > converted(index))
          acc = converted(index)
      }
      outputData(idx) = fromSigned(acc)
    }
    dest
  }
  override def copy(extra: ParamMap): ImageErosion = defaultCopy(extra)
}

object ImageErosion extends DefaultParamsReadable[ImageErosion] with Serializable {
  override def load(path: String): ImageErosion = super.load(path)
}
