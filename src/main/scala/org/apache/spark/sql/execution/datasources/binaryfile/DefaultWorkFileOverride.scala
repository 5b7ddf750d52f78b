/*
 * Lets an output format choose its own work file. getDefaultWorkFile keeps the parent directory of
 * the supplied path, replaces the configured base output name (default "part") in its file name
 * with prefix, and ignores the extension argument.
 */
package org.apache.spark.sql.execution.datasources.binaryfile

import org.apache.hadoop.fs.Path
import org.apache.hadoop.mapreduce.TaskAttemptContext
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat

trait DefaultWorkFileOverride {
  val path: Path
  val prefix: String
}

object DefaultWorkFileOverride {

  abstract class RecordIOOutputFormat[K, V]  extends FileOutputFormat[K, V]
    with DefaultWorkFileOverride {
    protected val BASE_OUTPUT_NAME = "mapreduce.output.basename"
    protected val PART = "part"

    /**
     * For example, dir/part-00000 with prefix img gives dir/img-00000.
     */
    override def getDefaultWorkFile(context: TaskAttemptContext, extension: String): Path = {
      new Path(
        path.getParent,
        path.getName.replace(context.getConfiguration.get(BASE_OUTPUT_NAME, PART), prefix)
      )
    }
  }

}
