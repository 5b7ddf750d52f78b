package com.ixroren.ocr

import java.awt.Color
import java.awt.image.BufferedImage

import com.ixroren.nlp.Annotation
import com.ixroren.ocr.TestSpark._
import com.ixroren.ocr.schema.{Coordinate, Image}
import com.ixroren.ocr.transformers._
import org.apache.spark.sql.{DataFrame, Row}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The ONNX stages on tiny models (src/test/resources/models/make_models.py) whose output follows
 * the input: the darkness of the image, or the token ids. */
class OnnxModelsTest extends SparkTest {


  def images(img: BufferedImage): DataFrame = new BinaryToImage().setImageType(BufferedImage.TYPE_3BYTE_BGR)
    .transform(binaryFiles("a.png" -> encode(img)))

  def drawn(w: Int, h: Int)(draw: java.awt.Graphics2D => Unit): BufferedImage = {
    val img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY)
    val g = img.createGraphics(); g.setColor(Color.WHITE); g.fillRect(0, 0, w, h); g.setColor(Color.BLACK)
    draw(g); g.dispose(); img
  }

  def regions(r: Row, col: String): Seq[Coordinate] = r.getAs[Seq[Row]](col).map(Coordinate.fromRow)

  def roundTrip[T <: org.apache.spark.ml.util.MLWritable](stage: T, read: String => T): T = {
    val path = tempDir().resolve("stage").toString
    stage.write.save(path)
    read(path)
  }

  @Test def textDetectorAndCleaner(): Unit = {
    val page = images(drawn(200, 100) { g => g.fillRect(20, 20, 60, 16); g.fillRect(120, 60, 50, 16) })
    val detector = ImageTextDetector.loadOnnxModel(model("text_detector"), spark)
    val boxes = regions(detector.transform(page).head(), "text_regions").sortBy(_.x)
    assertEquals(2, boxes.size, boxes.mkString)
    // centred on the two bars
    assertTrue(math.abs(boxes(0).x - 50) < 4 && math.abs(boxes(0).y - 28) < 4, boxes(0).toString)
    assertTrue(math.abs(boxes(1).x - 145) < 4 && math.abs(boxes(1).y - 68) < 4, boxes(1).toString)
    val loaded = roundTrip(detector.setScoreThreshold(0.95), ImageTextDetector.load)
    assertEquals((2, 0.95), (regions(loaded.transform(page).head(), "text_regions").size, loaded.getOrDefault(loaded.scoreThreshold)))

    // the cleaner keeps what the model marks as text and whitens the rest
    val noisy = images(drawn(200, 100) { g => g.fillRect(20, 20, 60, 16); g.setColor(new Color(200, 200, 200)); g.fillRect(150, 80, 8, 8) })
    val cleaner = ImageTextCleaner.loadOnnxModel(model("text_detector"), spark).setPadding(2)
    val cleaned = Image(cleaner.transform(noisy).head().getAs[Row]("cleaned_image")).getAsBufferedImage
    assertEquals((0, 255, 255), (PixelHelper(cleaned).getGrayValue(40, 28), PixelHelper(cleaned).getGrayValue(153, 83),
      PixelHelper(cleaned).getGrayValue(100, 60)))
    assertEquals(0, PixelHelper(Image(roundTrip(cleaner, ImageTextCleaner.load).transform(noisy).head()
      .getAs[Row]("cleaned_image")).getAsBufferedImage).getGrayValue(40, 28))
  }

  @Test def tableAndHandwritingDetectors(): Unit = {
    // a 640 x 320 image is read at 64 x 64: the table at 160..480 x 80..240 is found at its place
    val table = images(drawn(640, 320) { g => g.fillRect(160, 80, 320, 160) })
    val tables = regions(ImageTableDetector.loadOnnxModel(model("table_detector"), spark).transform(table).head(), "table_regions")
    assertEquals(Seq(("table", 160f, 80f, 320f, 160f)), tables.map(c => (c.label, c.x, c.y, c.width, c.height)))

    // a table reaching the right edge keeps its region when its bounds are corrected
    val edge = images(drawn(640, 320) { g => g.fillRect(320, 80, 320, 160) })
    val corrected = ImageTableDetector.loadOnnxModel(model("table_detector"), spark).setApplyCorrection(true)
    val found = corrected.transform(edge).head()
    assertEquals(1, regions(found, "table_regions").size, found.getAs[String]("exception"))
    assertTrue(roundTrip(corrected, ImageTableDetector.load).getOrDefault(corrected.applyCorrection))

    // the weak box has label id 1: the strong box must keep its own label id 0
    val detector = ImageHandwrittenDetector.loadOnnxModel(model("handwritten_detector"), spark)
    val signatures = regions(detector.transform(table).head(), "signature_regions")
    assertEquals(Seq(("signature", 1)), signatures.map(c => (c.label, c.index)))
    assertEquals(1, regions(roundTrip(detector, ImageHandwrittenDetector.load).transform(table).head(), "signature_regions").size)
  }

  @Test def handwrittenTextRecognizer(): Unit = {
    val line = new BinaryToImage().transform(binaryFiles("l.png" -> encode(drawn(96, 32) { g => g.fillRect(4, 8, 10, 16); g.fillRect(50, 8, 10, 16) })))
    val recognizer = ImageHandwrittenTextRecognizer.loadOnnxModel(model("handwritten_recognizer"), spark)
    assertEquals("OO", recognizer.transform(line).head().getAs[String]("handwritten_text"))
    assertEquals("OO", roundTrip(recognizer, ImageHandwrittenTextRecognizer.load).transform(line).head().getAs[String]("handwritten_text"))
    // the model takes grey images only: a colour one fails the row, not the job
    val colour = recognizer.transform(images(drawn(96, 32)(_ => ()))).head()
    assertNull(colour.getAs[String]("handwritten_text"))
    assertFalse(colour.getAs[String]("exception").isEmpty)
  }

  @Test def visualNerV2(): Unit = {
    val vocabulary = Map("[CLS]" -> 0, "[SEP]" -> 1, "[PAD]" -> 2, "[UNK]" -> 7, "name" -> 10, "john" -> 12, "1,000" -> 13, "," -> 14)
    val hocr = new ImageToHocr().transform(new BinaryToImage().transform(binaryFiles("f.png" -> encode(textImage("Name John")))))
    val tokens = new HocrTokenizer().transform(hocr)
    val ner = VisualDocumentNERv2.loadOnnxModel(model("visual_ner_v2"), spark).setVocabulary(vocabulary)
      .setInputCols(Array("token", "image"))
    def entities(stage: VisualDocumentNERv2) = stage.transform(tokens).head().getAs[Seq[Row]]("entities").map(Annotation(_))
      .map(a => a.metadata("token") -> a.result)
    // ids 10 and 12 score classes 3 and 5
    assertEquals(Seq("name" -> "b-question", "john" -> "b-answer"), entities(ner))
    val loaded = roundTrip(ner, VisualDocumentNERv2.load)
    assertEquals(vocabulary, loaded.getVocabulary)
    assertEquals(entities(ner), entities(loaded.setInputCols(Array("token", "image"))))
    // the model takes at most maxSentenceLength tokens
    assertEquals(Seq("name" -> "b-question"), entities(VisualDocumentNERv2.loadOnnxModel(model("visual_ner_v2"), spark)
      .setVocabulary(vocabulary).setInputCols(Array("token", "image")).setMaxSentenceLength(1)))
    // a page that fails (no [UNK] for an unknown word) says so in its exception column
    val failed = VisualDocumentNERv2.loadOnnxModel(model("visual_ner_v2"), spark).setVocabulary(Map("name" -> 10))
      .setInputCols(Array("token", "image")).transform(tokens).head()
    assertTrue(failed.getAs[Seq[Row]]("entities").isEmpty && failed.getAs[String]("exception").contains("[UNK]"),
      failed.getAs[String]("exception"))
  }

}
