/*
 * Writes one column of each row as a single binary record through a Hadoop RecordWriter. Only PDF
 * and TEXT file types are accepted, and only when the column's type equals that file type's data
 * type; any other value throws. The record writer is built from the path string and the prefix
 * option.
 */
package org.apache.spark.sql.execution.datasources.binaryfile

import org.apache.hadoop.fs.Path
import org.apache.hadoop.io.{BytesWritable, NullWritable}
import org.apache.hadoop.mapreduce.{RecordWriter, TaskAttemptContext}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.types._

private[binaryfile] class BinaryDataWriter(
                                            pathAsString: String,
                                            dataSchema: StructType,
                                            params: BinaryOptions,
                                            context: TaskAttemptContext) extends RecordDataWriter(dataSchema, params, context) {

  /**
   * Lazy, so the output format is created on first use; calling close() before any write still
   * creates it.
   */
  private lazy val binaryRecordWriter: RecordWriter[NullWritable, BytesWritable] = new BinaryRecordIOOutputFormat {
    override val path: Path = new Path(pathAsString)
    override val prefix: String = params.prefix
  }.getRecordWriter(context)

  /**
    * Writes the binary value at the given index when the file type and its data type are supported.
    */
  override def writeRow(row: InternalRow, index: Int, params: BinaryOptions, dataType: DataType): Unit = params.fileType match {
    // Both tests must pass: a PDF or TEXT file type with a column of another type falls to the
    // error case.
    case Some(binary) if (binary == BinaryFileFormatTypes.PDF
      || binary == BinaryFileFormatTypes.TEXT) && dataType == binary.dataType =>
      // The key is NullWritable, so each record carries only the row's raw bytes.
      binaryRecordWriter.write(NullWritable.get(), new BytesWritable(row.getBinary(index)))
    case _ => throw new RuntimeException(s"unsupported object type: ${params.fileType.get} with dataType: ${dataType.toString}")
  }

  /** Close binaryRecordWriter. */
  override def close(): Unit = {
    binaryRecordWriter.close(context)
  }

}
