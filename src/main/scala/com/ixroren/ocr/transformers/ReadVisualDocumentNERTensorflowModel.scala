/*
 * Builds VisualDocumentNER instances from TensorFlow models. The registered reader restores the
 * graph when a saved instance is loaded. loadTFModel instead builds a new instance from an
 * exported folder. That folder must hold saved_model.pb, assets/vocab.txt and assets/labels.txt,
 * and each file is checked with require, so a missing one throws IllegalArgumentException.
 */
package com.ixroren.ocr.transformers

import java.io.File

import com.ixroren.ml.tensorflow._
import com.ixroren.nlp.ParamsAndFeaturesReadable
import com.ixroren.nlp.util.io.{ExternalResource, ReadAs, ResourceHelper}
import org.apache.spark.sql.SparkSession

import scala.io.Source

trait ReadVisualDocumentNERTensorflowModel extends ReadTensorflowModel {
  this: ParamsAndFeaturesReadable[VisualDocumentNER] =>

  override val tfFile = "visual_document_ner"

  // Restores the TensorFlow graph whenever a saved model is loaded
  addReader((instance, path, spark) => readTensorflow(instance, path, spark))

  def readTensorflow(instance: VisualDocumentNER, path: String, spark: SparkSession): Unit = {

    val tf = readTensorflowModel(path, spark, "_visual_document_ner_tf")
    instance.setTensorflowModel(spark, tf)
  }

  def loadTFModel(folder: String, spark: SparkSession): VisualDocumentNER = {

    val f = new File(folder)
    val savedModel = new File(folder, "saved_model.pb")

    // These checks run before any file is opened, so a bad path fails with one of these messages
    // rather than an I/O error.
    require(f.exists, s"Folder $folder not found")
    require(f.isDirectory, s"File $folder is not folder")
    require(
      savedModel.exists(),
      s"savedModel file saved_model.pb not found in folder $folder")

    val vocab = new File(s"$folder/assets", "vocab.txt")
    require(
      vocab.exists(),
      s"Vocabulary file vocab.txt not found in folder $folder/assets")

    val vocabResource = new ExternalResource(vocab.getAbsolutePath, ReadAs.TEXT, Map("format" -> "text"))
    // Each line maps to its zero-based line number: lines "[PAD]" then "hello" give Map("[PAD]" ->
    // 0, "hello" -> 1); with a duplicate line, toMap keeps the later index.
    val words = ResourceHelper.parseLines(vocabResource).zipWithIndex.toMap

    val (wrapper, _) = TensorflowWrapper.read(folder, zipped = false, useBundle = true, tags = Array("serve"))

    val labelsFile = new File(s"$folder/assets", "labels.txt")
    require(
      labelsFile.exists(),
      s"Category labels file labels.txt not found in folder $folder/assets")

    val labelsSource = Source.fromFile(labelsFile.getAbsolutePath)
    // Labels stay in file order, trimmed; the finally block closes the file even when reading
    // fails.
    val labels = try labelsSource.getLines().map(x => x.trim()).toArray finally labelsSource.close()

    new VisualDocumentNER()
      .setVocabulary(words)
      .setTensorflowModel(spark, wrapper)
      .setLabels(labels)
  }

}
