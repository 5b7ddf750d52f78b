package org.apache.spark.sql.execution.datasources.binaryfile

import java.io.{IOException, OutputStream}

import javax.imageio.ImageIO
import org.apache.hadoop.fs.{FSDataOutputStream, FileSystem, Path}
import org.apache.hadoop.io.NullWritable
import org.apache.hadoop.mapreduce.{RecordWriter, TaskAttemptContext}

abstract class ImageRecordIOOutputFormat
  extends DefaultWorkFileOverride.RecordIOOutputFormat[NullWritable, BufferedImageWritable] {

  override def getRecordWriter(taskAttemptContext: TaskAttemptContext):
  RecordWriter[NullWritable, BufferedImageWritable] = {
    // The extension is ignored because the overridden getDefaultWorkFile derives the name from
    // path and prefix.
    val file: Path = getDefaultWorkFile(taskAttemptContext, "")
    val fs: FileSystem =
      file.getFileSystem(taskAttemptContext.getConfiguration)
    // Overwrite is true, so an existing file at this path is replaced.
    val out: FSDataOutputStream = fs.create(file, true)
    new ImageRecordWriter(out)
  }

  class ImageRecordWriter(out: OutputStream) extends RecordWriter[NullWritable, BufferedImageWritable] {

    def write(nullWritable: NullWritable, imageWritable: BufferedImageWritable): Unit = {
      // Every record is encoded onto the same stream with no separator, so one file holds the
      // images back to back. ImageIO answers false when it has no writer for the image and format.
      if (!ImageIO.write(imageWritable.bufferedImage, imageWritable.extension, out))
        throw new IOException(s"No image writer for ${imageWritable.extension}")
    }

    def close(taskAttemptContext: TaskAttemptContext): Unit = {
      out.close()
    }
  }

}
