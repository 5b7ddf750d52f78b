/*
 * Defines an output format whose record writer appends each value's raw bytes to one work file per
 * task attempt, with no keys, separators or length headers. getRecordWriter creates the task's
 * default work file, overwriting any existing one. It then hands the stream to BinaryRecordWriter,
 * which owns the stream and closes it in close.
 */
package org.apache.spark.sql.execution.datasources.binaryfile

import java.io._

import org.apache.hadoop.fs.{FSDataOutputStream, FileSystem, Path}
import org.apache.hadoop.io.{BytesWritable, NullWritable}
import org.apache.hadoop.mapreduce.{RecordWriter, TaskAttemptContext}

abstract class BinaryRecordIOOutputFormat extends DefaultWorkFileOverride.RecordIOOutputFormat[NullWritable, BytesWritable] {

  override def getRecordWriter(taskAttemptContext: TaskAttemptContext)
  : RecordWriter[NullWritable, BytesWritable] = {
    val file: Path = getDefaultWorkFile(taskAttemptContext, "")
    val fs: FileSystem = file.getFileSystem(taskAttemptContext.getConfiguration)
    val out: FSDataOutputStream = fs.create(file, true)

    new BinaryRecordWriter(out)
  }

  class BinaryRecordWriter(out: OutputStream) extends RecordWriter[NullWritable, BytesWritable] {

    override def write(nullWritable: NullWritable, bytesWritable: BytesWritable): Unit = {
      val bytes = bytesWritable.getBytes
      // the backing array may be longer than the valid content
      out.write(bytes, 0, bytesWritable.getLength)
    }

    override def close(taskAttemptContext: TaskAttemptContext): Unit = {
      out.close()
    }
  }

}
