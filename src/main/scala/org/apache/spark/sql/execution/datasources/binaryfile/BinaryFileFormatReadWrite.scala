/*
 * Adds a write path to the binary file data source. prepareWrite wraps the caller's options in
 * BinaryOptions and returns a factory that creates a BinaryFileOutputWriter for each output path,
 * handing on those same options and naming files with the configured extension.
 */
package org.apache.spark.sql.execution.datasources.binaryfile

import org.apache.hadoop.mapreduce.{Job, TaskAttemptContext}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.datasources.{OutputWriter, OutputWriterFactory}
import org.apache.spark.sql.types._

class BinaryFileFormatReadWrite extends BinaryFileFormat {

  /**
   * Spark resolves this format by this short name in format(...) calls.
   */
  override def shortName(): String = BinaryFileFormatTypes.BINARY_FORMAT

  override def prepareWrite(
                             sparkSession: SparkSession,
                             job: Job,
                             options: Map[String, String],
                             dataSchema: StructType): OutputWriterFactory = new BinaryOutputWriterFactory(dataSchema, job, new BinaryOptions(options))
}

private[binaryfile] class BinaryOutputWriterFactory(dataSchema: StructType,
                                                    @transient protected val job: Job,
                                                    options: BinaryOptions) extends OutputWriterFactory {

  /**
   * This dataSchema parameter shadows the constructor's, so each writer receives the schema given
   * at this call.
   */
  override def newInstance(path: String, dataSchema: StructType, context: TaskAttemptContext): OutputWriter = {
    new BinaryFileOutputWriter(path, dataSchema, context, options)
  }

  override def getFileExtension(context: TaskAttemptContext): String = {
    // A leading dot is added, so extension "pdf" yields ".pdf".
    s".${options.extension}"
  }
}
