/*
 * Writes the image rows of a binary-file data source to one output file per writer. writeRow
 * accepts only rows whose file type is IMAGE and whose data type is the image type. It pulls the
 * struct at the given column and turns it into an external Row through a reflective encoder call
 * chosen by Spark version. It then builds an Image and hands it to a record writer created on
 * first use. close closes that writer, so it must come after the last writeRow.
 */
package org.apache.spark.sql.execution.datasources.binaryfile

import com.ixroren.ocr.schema.Image
import org.apache.hadoop.fs.Path
import org.apache.hadoop.io.NullWritable
import org.apache.hadoop.mapreduce.{RecordWriter, TaskAttemptContext}
import org.apache.spark.SPARK_VERSION
import org.apache.spark.sql.Row

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.encoders.{ExpressionEncoder, RowEncoder}
import org.apache.spark.sql.types.{DataType, StructType}

private[binaryfile] class ImageDataWriter(
                                           pathAsString: String,
                                           dataSchema: StructType,
                                           params: BinaryOptions,
                                           context: TaskAttemptContext) extends RecordDataWriter(dataSchema, params, context) {

  /**
   * Lazy, so the file is created only on the first write or on close.
   */
  private lazy val imageRecordWriter: RecordWriter[NullWritable, BufferedImageWritable] =
    new ImageRecordIOOutputFormat {
      override val path = new Path(pathAsString)
      override val prefix = params.prefix
    }.getRecordWriter(context)

  // Calling Spark 2 & 3 compatible method for deserialization of internal row to external row
  private def deserializeRow(encoder: ExpressionEncoder[Row], internalRow: InternalRow ): Row = {

    // Reflection lets one build work on both lines. Spark 2 encoders expose fromRow, while later
    // ones return a deserializer from createDeserializer, and that deserializer is applied to the
    // row.
    if(SPARK_VERSION.startsWith("2.")){

      val spark2method = encoder.getClass.getMethod("fromRow", classOf[InternalRow])
      spark2method.invoke(encoder, internalRow).asInstanceOf[Row]

    }else {
    // Calling the Spark 3 method
      val deserializer = encoder.getClass.getMethod("createDeserializer").invoke(encoder)
      val aboveSpark2method = deserializer.getClass.getMethod("apply", classOf[InternalRow])
      aboveSpark2method.invoke(deserializer, internalRow).asInstanceOf[Row]

    }
  }

  override def writeRow(row: InternalRow, index: Int, params: BinaryOptions, dataType: DataType ): Unit =
    (params.fileType, dataType) match {
      case (Some(BinaryFileFormatTypes.IMAGE), BinaryFileFormatTypes.IMAGE.dataType) =>
        // Reads a struct with as many fields as the Image column schema has.
        val imageRow = row.getStruct(index, Image.columnSchema.size)
        // Resolve row with Image schema
        val encoder = ExpressionEncoder(Image.columnSchema).resolveAndBind()
        // Deserialize row
        val image = Image(deserializeRow(encoder,imageRow))
        imageRecordWriter.write(NullWritable.get(),
          BufferedImageWritable(image, params.extension))
      case _ =>
        // Any other combination fails, and params.fileType.get itself throws if no file type is
        // set.
        throw new RuntimeException(s"unsupported object type: ${params.fileType.get} with dataType: $dataType")
    }

  /**
   * Because the writer is lazy, closing before any write still creates an empty file.
   */
  override def close(): Unit = imageRecordWriter.close(context)
}
