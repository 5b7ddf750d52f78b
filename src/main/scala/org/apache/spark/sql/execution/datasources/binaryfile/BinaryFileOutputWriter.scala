/*
 * Adapts Spark's row-level output writer to one record writer, chosen once from the configured
 * file type. Images go to ImageDataWriter, while PDF and text both go to BinaryDataWriter. write
 * and close only forward to that writer.
 */
package org.apache.spark.sql.execution.datasources.binaryfile

import org.apache.hadoop.mapreduce.TaskAttemptContext
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.execution.datasources.OutputWriter
import org.apache.spark.sql.types.StructType

private[binaryfile] class BinaryFileOutputWriter(
    pathAsString: String,
    dataSchema: StructType,
    context: TaskAttemptContext,
    params: BinaryOptions) extends OutputWriter {

  /**
   * Built when the object is constructed, so an unsupported type fails before any row is written.
   */
  private val writer: RecordDataWriter = {
    params.fileType match {
      case Some(BinaryFileFormatTypes.IMAGE) =>
        new ImageDataWriter(pathAsString, dataSchema, params, context)
      case Some(BinaryFileFormatTypes.PDF) | Some(BinaryFileFormatTypes.TEXT) =>
        new BinaryDataWriter(pathAsString, dataSchema, params, context)
      case _ => throw new RuntimeException(s"unsupported writer for type: ${params.fileType.get}")
    }
  }

  override def write(row: InternalRow): Unit = writer.write(row)

  override def close(): Unit = writer.close()

  def path(): String = pathAsString

}
