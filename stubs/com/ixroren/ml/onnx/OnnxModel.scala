// Stand-in for the NLP library's ONNX support (the same maker's library, not served here), written
// from this project's callers: the model bytes are broadcast to the executors, where each call
// opens an onnxruntime session on them; saved and loaded as <stage folder>/model.onnx.
package com.ixroren.ml.onnx

import ai.onnxruntime.{OrtEnvironment, OrtSession}
import org.apache.commons.io.IOUtils
import org.apache.hadoop.fs.Path
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.sql.SparkSession

trait HasOnnx {

  var _model: Option[Broadcast[Array[Byte]]] = None

  /** Reads the first .onnx file of the folder. */
  def setOnnxModel(spark: SparkSession, folder: String): this.type = {
    val dir = new Path(folder)
    val fs = dir.getFileSystem(spark.sparkContext.hadoopConfiguration)
    val file = fs.listStatus(dir).map(_.getPath).find(_.getName.endsWith(".onnx"))
      .getOrElse(throw new IllegalArgumentException(s"No .onnx model in $folder"))
    val in = fs.open(file)
    try _model = Some(spark.sparkContext.broadcast(IOUtils.toByteArray(in))) finally in.close()
    this
  }

  def createOnnxSession(): (OrtSession, OrtEnvironment) = {
    val env = OrtEnvironment.getEnvironment()
    (env.createSession(_model.getOrElse(throw new IllegalStateException("No ONNX model set")).value,
      new OrtSession.SessionOptions()), env)
  }

}

trait WriteOnnxModel {

  def writeOnnxModel(path: String, spark: SparkSession, model: Array[Byte]): Unit = {
    val file = new Path(path, "model.onnx")
    val out = file.getFileSystem(spark.sparkContext.hadoopConfiguration).create(file)
    try out.write(model) finally out.close()
  }

}

trait ReadOnnxModel[T <: HasOnnx] {

  def readOnnx(instance: T, path: String, spark: SparkSession): Unit = instance.setOnnxModel(spark, path)

}
