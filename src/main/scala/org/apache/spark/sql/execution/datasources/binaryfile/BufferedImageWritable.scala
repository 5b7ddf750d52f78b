/*
 * Carries an Image and a format name as a Hadoop Writable. write encodes the image with ImageIO
 * and emits a length-prefixed byte block, and readFields reads that block back and decodes it into
 * bufferedImage, which the image record writer reads directly.
 */
package org.apache.spark.sql.execution.datasources.binaryfile

import java.awt.image.BufferedImage
import java.io.{ByteArrayInputStream, DataInput, DataOutput}

import com.ixroren.ocr.schema.Image
import javax.imageio.ImageIO
import org.apache.hadoop.io.Writable

case class BufferedImageWritable(image: Image, extension: String) extends Writable {

  // Decoded image, replaced by readFields when deserialized
  var bufferedImage: BufferedImage = image.getAsBufferedImage

  override def write(dataOutput: DataOutput): Unit = {
    val outputStream = new java.io.ByteArrayOutputStream()
    ImageIO.write(image.getAsBufferedImage, extension, outputStream)
    outputStream.flush()
    val bytes = outputStream.toByteArray()
    outputStream.close()
    // A 1024-byte encoding goes out as the int 1024 followed by those 1024 bytes.
    dataOutput.writeInt(bytes.length)
    dataOutput.write(bytes)
  }

  override def readFields(dataInput: DataInput): Unit = {
    val bArraySize = dataInput.readInt()
    val bArray = new Array[Byte](bArraySize)
    dataInput.readFully(bArray)
    bufferedImage = ImageIO.read(new ByteArrayInputStream(bArray))
  }

}
