// Stand-in for the NLP library's stage reader (the same maker's library, not served here), written
// from this project's callers: loads the params, then the features, then runs every reader added
// with addReader.
package com.ixroren.nlp

import org.apache.spark.ml.util.{DefaultParamsReadable, MLReader}
import org.apache.spark.sql.SparkSession

import scala.collection.mutable.ArrayBuffer

trait ParamsAndFeaturesReadable[T] extends DefaultParamsReadable[T] {

  private lazy val readers = ArrayBuffer.empty[(T, String, SparkSession) => Unit]

  def addReader(reader: (T, String, SparkSession) => Unit): Unit = readers += reader

  override def read: MLReader[T] = {
    val paramsReader = super.read
    new MLReader[T] {
      override def load(path: String): T = {
        val instance = paramsReader.load(path)
        instance match {
          case f: HasFeatures => f.features.foreach(_.deserialize(sparkSession, path))
          case _ =>
        }
        readers.foreach(_(instance, path, sparkSession))
        instance
      }
    }
  }

}
