/*
 * Adds TensorFlow loading to readers of VisualDocumentClassifier. The reader registered below
 * restores the saved graph whenever a stored classifier is read. loadTFModel builds a new
 * classifier from an exported folder by calling VisualDocumentNER's loader and copying its
 * vocabulary, graph and labels.
 */
package com.ixroren.ocr.transformers

import com.ixroren.ml.tensorflow._
import com.ixroren.nlp.ParamsAndFeaturesReadable
import org.apache.spark.sql.SparkSession

trait ReadVisualDocumentClassifierTensorflowModel extends ReadTensorflowModel {
  this: ParamsAndFeaturesReadable[VisualDocumentClassifier] =>

  override val tfFile = "visual_document_classifier"

  // Registered when the object is created, so every load of a saved classifier also restores its
  // graph.
  addReader((instance, path, spark) => readTensorflow(instance, path, spark))

  def readTensorflow(instance: VisualDocumentClassifier, path: String, spark: SparkSession): Unit = {
    val tf = readTensorflowModel(path, spark, "_visual_document_classifier_tf")
    instance.setTensorflowModel(spark, tf)
  }

  /** The folder holds saved_model.pb and assets/vocab.txt and assets/labels.txt, as for VisualDocumentNER. */
  def loadTFModel(folder: String, spark: SparkSession): VisualDocumentClassifier = {
    val model = VisualDocumentNER.loadTFModel(folder, spark)
    new VisualDocumentClassifier()
      .setVocabulary(model.getVocabulary)
      .setTensorflowModel(spark, model.getTensorflowModel.tensorflow)
      .setLabels(model.getLabels())
  }

}
