// Stand-in for the NLP library's stage writer (the same maker's library, not served here), written
// from this project's callers: saves the params, then the features, then calls onWrite.
package com.ixroren.nlp

import org.apache.spark.ml.param.Params
import org.apache.spark.ml.util.{DefaultParamsWritable, MLWriter}
import org.apache.spark.sql.SparkSession

trait ParamsAndFeaturesWritable extends DefaultParamsWritable with Params with HasFeatures {

  def onWrite(path: String, spark: SparkSession): Unit = {}

  override def write: MLWriter = {
    val paramsWriter = super.write
    new MLWriter {
      override protected def saveImpl(path: String): Unit = {
        paramsWriter.save(path)
        features.foreach(_.serialize(sparkSession, path))
        onWrite(path, sparkSession)
      }
    }
  }

}
