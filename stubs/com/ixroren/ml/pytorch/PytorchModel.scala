// Stand-in for the NLP library's PyTorch model holder (the same maker's library, not served here),
// written from this project's callers: the model files are kept, broadcast, and saved and loaded
// with the stage under <stage folder>/pytorch.
package com.ixroren.ml.pytorch

import org.apache.commons.io.IOUtils
import org.apache.hadoop.fs.Path
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.sql.SparkSession

trait HasPytorch {

  var _model: Option[Broadcast[Map[String, Array[Byte]]]] = None

  /** Keeps every file of the folder, or the one file when isFolder is false. */
  def setPytorchModel(spark: SparkSession, path: String, isFolder: Boolean): this.type = {
    val root = new Path(path)
    val fs = root.getFileSystem(spark.sparkContext.hadoopConfiguration)
    val files = if (isFolder) fs.listStatus(root).filter(_.isFile).map(_.getPath) else Array(root)
    _model = Some(spark.sparkContext.broadcast(files.map { f =>
      val in = fs.open(f)
      try f.getName -> IOUtils.toByteArray(in) finally in.close()
    }.toMap))
    this
  }

}

trait WritePytorchModel {

  def writePytorchModel(path: String, spark: SparkSession, model: Map[String, Array[Byte]]): Unit = model.foreach {
    case (name, bytes) =>
      val file = new Path(new Path(path, "pytorch"), name)
      val out = file.getFileSystem(spark.sparkContext.hadoopConfiguration).create(file)
      try out.write(bytes) finally out.close()
  }

}

trait ReadPytorchModel[T <: HasPytorch] {

  def readPytorch(instance: T, path: String, spark: SparkSession): Unit =
    instance.setPytorchModel(spark, new Path(path, "pytorch").toString, isFolder = true)

}
