/*
 * Converts images between java.awt BufferedImage, a Spark SQL struct row and the Image case class,
 * which keeps raw sample bytes plus size, channel count and BufferedImage type.
 * Image.apply(origin, img) flattens the raster's data buffer into bytes, writing unsigned 16-bit
 * samples as byte pairs; getAsBufferedImage rebuilds an image of the stored type by wrapping those
 * bytes in a matching data buffer. Image.apply(row) reads the struct fields by position, following
 * columnSchema's field order.
 */
package com.ixroren.ocr.schema

import java.awt.Point
import java.awt.color.ColorSpace
import java.awt.image.{BufferedImage, DataBuffer, DataBufferByte, DataBufferShort, DataBufferUShort, Raster}
import java.nio.{ByteBuffer, ByteOrder}

import org.apache.spark.sql.Row
import org.apache.spark.sql.types._

/**
 * mode is passed straight back to the BufferedImage constructor, so it must be a valid
 * BufferedImage type constant.
 */
case class Image(origin: String, height: Int, width: Int, nChannels: Int, mode: Int, resolution: Int, data: Array[Byte]) {
  override def equals(obj: scala.Any): Boolean = {
    obj match {
      case image: Image => {
        image.origin == origin &&
          image.height == height &&
          image.width == width &&
          image.nChannels == nChannels &&
          image.mode == mode &&
          image.resolution == resolution &&
          (image.data sameElements data)
      }
      case _ => false
    }

  }

  /**
   * Hashing the array contents keeps hashCode consistent with the content-based equals.
   */
  override def hashCode: Int = (origin, height, width, nChannels, mode, resolution, java.util.Arrays.hashCode(data)).hashCode

  override def toString: String = s"Image(Origin: $origin, height: $height, width: $width, mode: $mode)"

  def convert(in: Array[Byte]): Array[Short] = {
    // Each pair is read high byte first, so (0x01, 0x02) gives 258; masking lo stops a negative
    // byte from sign-extending, and an odd-length input leaves a one-byte group that fails the
    // match with a MatchError.
    in.grouped(2).map { case Array(hi, lo) => (hi << 8 | lo & 0xff).toShort }.toArray
  }

  def getAsBufferedImage: BufferedImage = {
    val bufferedImage = new BufferedImage(width, height, mode)
    // 16-bit samples are stored as little-endian byte pairs (see apply below).
    val buffer = bufferedImage.getSampleModel.getDataType match {
      case DataBuffer.TYPE_USHORT =>
        // Two stored bytes make one sample, so the division rounds down.
        val shorts = new Array[Short](data.length / 2)
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer.get(shorts)
        new DataBufferUShort(shorts, shorts.length)
      case _ => new DataBufferByte(data, data.length)
    }
    // The sample model comes from the freshly created image, so data must hold exactly the samples
    // that width, height and mode imply.
    bufferedImage.setData(
      Raster.createRaster(
        bufferedImage.getSampleModel,
        buffer,
        new Point()
      )
    )

    bufferedImage
  }

}

object Image {

  /** [[StructType]] representation of image column */
  val columnSchema = StructType(Seq(
    StructField("origin", StringType, true),
    StructField("height", IntegerType, false),
    StructField("width", IntegerType, false),
    StructField("nChannels", IntegerType, false),
    // BufferedImage type of the source image
    StructField("mode", IntegerType, false),
    // resolution: Int, if available
    StructField("resolution", IntegerType, false),
    StructField("data", BinaryType, true))
  )

  /**
    * Names of the fields of the image column
    */
  val imageFields: Array[String] = columnSchema.fieldNames

  /**
    * Schema with a single column of images named "image" (nullable)
    */
  val imageSchema = StructType(Seq(StructField("image", columnSchema, true)))

  /**
   * Fields are read by index, so their order must match columnSchema.
   */
  def apply(row: Row): Image = {
    Image(
      row.getString(0),
      row.getInt(1),
      row.getInt(2),
      row.getInt(3),
      row.getInt(4),
      row.getInt(5),
      row.getAs[Array[Byte]](6)
    )
  }

  def apply(origin: String, img: BufferedImage, resolution: Int = 0): Image = {

    val isGray = img.getColorModel.getColorSpace.getType == ColorSpace.TYPE_GRAY
    val hasAlpha = img.getColorModel.hasAlpha

    val height = img.getHeight
    val width = img.getWidth
    // Gray images count as one channel even when an alpha band is present.
    val nChannels = if (isGray) 1 else if (hasAlpha) 4 else 3
    val mode = img.getType

    val db = img.getRaster.getDataBuffer

    val data: Array[Byte] = db.getDataType match {
      case DataBuffer.TYPE_BYTE =>
        // Only the first bank of the buffer is taken.
        db.asInstanceOf[DataBufferByte].getData
      case DataBuffer.TYPE_USHORT =>
        val shortData = db.asInstanceOf[DataBufferUShort].getData
        val bytes = new Array[Byte](shortData.length * 2)
        // Each sample is written low byte first, so 258 becomes (0x02, 0x01), the order
        // getAsBufferedImage reads back.
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer.put(shortData)
        bytes
      case DataBuffer.TYPE_SHORT =>
        val shortData = db.asInstanceOf[DataBufferShort].getData
        val byteBuf = ByteBuffer.allocate(2 * shortData.size)
        // putShort uses ByteBuffer's default big-endian order.
        for (sh <- shortData) byteBuf.putShort(sh)
        byteBuf.rewind()
        byteBuf.array()
      case _ =>
        // Int-backed buffers, as used by packed RGB types, end up here.
        throw new UnsupportedOperationException("Unsupported Datatype: " + db.getDataType)
    }

    Image(origin, height, width, nChannels, mode, resolution, data)
  }
}
