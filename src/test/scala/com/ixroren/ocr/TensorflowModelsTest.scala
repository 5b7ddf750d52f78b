/*
 * Runs the TensorFlow document classifier and visual NER on the tiny SavedModels, and checks that
 * the PyTorch model holders keep their bytes through save and load. Input is two hand-built hOCR
 * pages whose word ids fall into known classes, so labels follow from id mod 3. Each test saves a
 * configured stage, loads it back and compares outputs, so saved params such as the threshold or
 * whitelist are checked to take effect.
 */
package com.ixroren.ocr

import java.nio.file.Files

import com.ixroren.nlp.Annotation
import com.ixroren.ocr.TestSpark._
import com.ixroren.ocr.transformers._
import org.apache.spark.sql.{DataFrame, Row}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The TensorFlow stages on tiny SavedModels (MakeTfModels) where token id i scores class i % 3,
 * and the PyTorch model holders. */
class TensorflowModelsTest extends SparkTest {

  import spark.implicits._


  /**
   * Words sit 120 px apart: word i spans x from 10 + 120i to 100 + 120i, at y 10 to 30, on a 1000
   * x 200 page.
   */
  def hocr(words: String*): String = words.zipWithIndex.map { case (w, i) =>
    s"<span class='ocrx_word' title='bbox ${10 + i * 120} 10 ${100 + i * 120} 30; x_wconf 90'>$w</span>" }
    .mkString("<div class='ocr_page' title='bbox 0 0 1000 200'>", " ", "</div>")

  /**
   * Page "a" has ids 6, 9 and 12, all class 0; page "b" has 4, [UNK] 1 and 7, all class 1.
   */
  val documents: DataFrame = Seq("a" -> hocr("Invoice", "total", "amount"), "b" -> hocr("Dear", "John", "sincerely"))
    .toDF("path", "hocr")

  @Test def visualDocumentClassifier(): Unit = {
    val classifier = VisualDocumentClassifier.loadTFModel(model("tf_classifier"), spark).setInputCol("hocr")
    def classes(c: VisualDocumentClassifier) = c.transform(documents).orderBy("path").collect()
      .map(r => (r.getAs[String]("label"), r.getAs[Float]("confidence") > 0.5f)).toSeq
    // Page "a" is all class 0 ("invoice") and page "b" all class 1 ("letter"), each with
    // confidence above 0.5.
    assertEquals(Seq(("invoice", true), ("letter", true)), classes(classifier))

    val path = tempDir().resolve("classifier").toString
    // The threshold is set before saving so the reload can be checked to keep it.
    classifier.setConfidenceThreshold(0.2f).write.save(path)
    val loaded = VisualDocumentClassifier.load(path)
    assertEquals((classifier.getVocabulary, classifier.getLabels().toSeq, 0.2f),
      (loaded.getVocabulary, loaded.getLabels().toSeq, loaded.getConfidenceThreshold))
    assertEquals(classes(classifier), classes(loaded))

    // from a page's hOCR
    val page = new ImageToHocr().transform(new BinaryToImage().transform(binaryFiles("p.png" -> encode(textImage("Dear John")))))
    // Tesseract's hOCR of "Dear John" also classifies as a letter.
    assertEquals("letter", loaded.transform(page).head().getAs[String]("label"))
  }

  @Test def visualDocumentNer(): Unit = {
    val ner = VisualDocumentNER.loadTFModel(model("tf_ner"), spark).setInputCol("hocr").setOutputCol("ner")
    def entities(n: VisualDocumentNER) = n.transform(documents).orderBy("path").collect()
      .map(_.getAs[Seq[Row]]("ner").map(Annotation(_)).map(a => a.metadata("word") -> a.result)).toSeq
    // ids: invoice 6, total 9, amount 12, dear 4, john [UNK] 1, sincerely 7
    assertEquals(Seq(Seq("Invoice" -> "O", "total" -> "O", "amount" -> "O"),
      Seq("Dear" -> "B-KEY", "John" -> "B-KEY", "sincerely" -> "B-KEY")), entities(ner))
    assertEquals("ner", ner.transformSchema(documents.schema).last.name)

    val path = tempDir().resolve("ner").toString
    // The whitelist keeps only B-KEY entities, so page "a" (all "O") yields none after reload.
    ner.setWhiteList("B-KEY").write.save(path)
    val loaded = VisualDocumentNER.load(path)
    assertEquals(Seq(Nil, Seq("Dear" -> "B-KEY", "John" -> "B-KEY", "sincerely" -> "B-KEY")), entities(loaded))
  }

  @Test def pytorchModelHolders(): Unit = {
    val folder = tempDir()
    // Three arbitrary bytes stand as the model file; the holders only store them.
    Files.write(folder.resolve("model.pt"), Array[Byte](1, 2, 3))
    Seq[(String => BasePytorchTransformer, String => BasePytorchTransformer)](
      (f => ImageTextDetectorV2.loadPytorchModel(f, spark), ImageTextDetectorV2.load),
      (f => ImageToTextV2.loadPytorchModel(f, spark), ImageToTextV2.load)).foreach { case (make, load) =>
      val stage = make(folder.toString)
      // copy keeps the concrete stage class.
      assertEquals(stage.getClass, stage.copy(org.apache.spark.ml.param.ParamMap.empty).getClass)
      val path = tempDir().resolve("pt").toString
      stage.write.save(path)
      val loaded = load(path)
      // The bytes come back unchanged under their file name.
      assertEquals(Seq(1, 2, 3), loaded._model.get.value("model.pt").toSeq.map(_.toInt))
      // transform returns the input rows unchanged.
      assertEquals(documents.collect().toSeq, loaded.transform(documents).collect().toSeq)
    }
  }

}
