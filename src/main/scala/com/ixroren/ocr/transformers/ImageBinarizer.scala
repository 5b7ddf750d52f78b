/*
 * Turns an image into black and white. It is first drawn onto an 8-bit gray copy. Each gray level
 * below threshold becomes 0 and every other becomes 255 in a new image of type imageType.
 */
package com.ixroren.ocr.transformers

import java.awt.image.{BufferedImage, DataBufferByte}

import com.ixroren.ocr.ImageProcessing
import com.ixroren.ocr.transformers.param.HasImageType
import org.apache.spark.ml.param.{IntParam, ParamMap}
import org.apache.spark.ml.util.{DefaultParamsReadable, Identifiable}

class ImageBinarizer(override val uid: String)
  extends ImageTransformer with ImageProcessing with HasImageType{

  def this() = this(Identifiable.randomUID("IMAGE_BINARIZER"))

  final val threshold = new IntParam(this, "threshold", "Threshold for binarization.")

  final def setThreshold(value: Int): this.type = set(threshold, value)

  override def transformImage(bi: => BufferedImage): BufferedImage = {
    // Drawing through Graphics converts any source colour model to one gray byte per pixel.
    val gray = new BufferedImage(bi.getWidth, bi.getHeight, BufferedImage.TYPE_BYTE_GRAY)
    val g = gray.createGraphics()
    g.drawImage(bi, 0, 0, null)
    g.dispose()

    val dest = new BufferedImage(bi.getWidth, bi.getHeight, $(imageType))
    val outputData = dest.getRaster.getDataBuffer.asInstanceOf[DataBufferByte].getData
    val inputData = gray.getRaster.getDataBuffer.asInstanceOf[DataBufferByte].getData
    // Java bytes are signed, so gray 200 reads as -56 until converted back for the comparison.
    val converted = inputData.map(signedByte2UnsignedInt(_))

    // Each index is written by one parallel task only, so no locking is needed; with the default
    // 170, gray 169 becomes 0 and 170 becomes 255.
    outputData.indices.par.foreach{idx =>
      if (converted(idx) < $(threshold))
        outputData(idx) = unsignedInt2signedByte(0)
      else
        outputData(idx) = unsignedInt2signedByte(255)
    }

    dest
  }

  override def copy(extra: ParamMap): ImageBinarizer = defaultCopy(extra)

  setDefault(
    inputCol -> "image",
    outputCol -> "binarized_image",
    imageType -> BufferedImage.TYPE_BYTE_GRAY,
    threshold -> 170
  )

}

object ImageBinarizer extends DefaultParamsReadable[ImageBinarizer] with Serializable {
  override def load(path: String): ImageBinarizer = super.load(path)
}
