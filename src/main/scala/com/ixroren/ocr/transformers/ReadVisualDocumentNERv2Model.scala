/*
 * Builds VisualDocumentNERv2 instances from ONNX models, either by the registered reader when a
 * saved instance is loaded or from a folder path through loadOnnxModel.
 */
package com.ixroren.ocr.transformers

import com.ixroren.ml.onnx._
import com.ixroren.nlp.ParamsAndFeaturesReadable
import org.apache.spark.sql.SparkSession

trait ReadVisualDocumentNERv2Model extends ReadOnnxModel[VisualDocumentNERv2] {
  this: ParamsAndFeaturesReadable[VisualDocumentNERv2] =>
  // Restores the ONNX model whenever a saved model is loaded
  addReader((instance, path, spark) => readOnnx(instance, path, spark))

  def loadOnnxModel(folder: String, spark: SparkSession): VisualDocumentNERv2 = {

    // The folder is passed straight through to setOnnxModel.
    new VisualDocumentNERv2()
      .setOnnxModel(spark, folder)
  }

}
