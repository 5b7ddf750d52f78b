package org.apache.spark.sql.execution.datasources.binaryfile

import org.apache.hadoop.mapreduce.TaskAttemptContext
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.types.{DataType, StructType}

/**
 * Writes one column of each row: the one named by the `field` option, else the first.
 */
abstract class RecordDataWriter(dataSchema: StructType, params: BinaryOptions, context: TaskAttemptContext) {

  def writeRow(row: InternalRow, index: Int, params: BinaryOptions, dataType: DataType): Unit

  def close(): Unit

  def write(row: InternalRow): Unit = {
    val index = params.field.map(dataSchema.fieldIndex).getOrElse(0)
    writeRow(row, index, params, dataSchema(index).dataType)
  }

}
