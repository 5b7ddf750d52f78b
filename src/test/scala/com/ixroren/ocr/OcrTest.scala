/*
 * Runs the OCR transformers end to end on images drawn in memory, PNG-encoded, written to a temp
 * folder and read back with binaryFiles. OcrInputs builds those image frames and reads word
 * positions back out. OcrEngineTest runs the Tesseract-backed jobs once per engine through its two
 * subclasses. OcrTest covers options, the hOCR annotators, position updates, drawing, form
 * relations, report parsing and saving and loading pipelines on the default engine.
 */
package com.ixroren.ocr

import java.awt.image.BufferedImage
import java.awt.{Color, Font}

import com.ixroren.nlp.Annotation
import com.ixroren.ocr.OcrContext.implicits._
import com.ixroren.ocr.TestSpark._
import com.ixroren.ocr.schema._
import com.ixroren.ocr.transformers._
import com.ixroren.ocr.transformers.annotators.FormRelationExtractor
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.spark.ml.{Pipeline, PipelineStage}
import org.apache.spark.sql.functions.{array, col, lit, typedLit}
import org.apache.spark.sql.{DataFrame, Row}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

abstract class OcrInputs extends SparkTest {

  def images(imgs: BufferedImage*): DataFrame =
    // Files are named by index and sorted by path, so rows follow argument order for up to ten
    // images; with more, "10.png" would sort before "2.png".
    new BinaryToImage().transform(binaryFiles(imgs.zipWithIndex.map { case (img, i) => s"$i.png" -> encode(img) }: _*))
      .orderBy("path")

  /**
   * Rendered and decoded once per test instance, on first use.
   */
  lazy val hello: DataFrame = images(textImage("Hello world"))

  /** Lines of black text on white, 100 px apart. */
  def lines(texts: String*): BufferedImage = {
    // Each line takes 100 px plus 60 px of margin, so two lines make a 260 px tall image with
    // baselines at 90 and 190.
    val img = textImage("", 700, 100 * texts.size + 60)
    val g = img.createGraphics(); g.setColor(Color.BLACK); g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 64))
    texts.zipWithIndex.foreach { case (t, i) => g.drawString(t, 20, 100 * i + 90) }
    g.dispose(); img
  }

  /**
   * Flattens the mappings of every page matrix in the row's positions column, keeping page order.
   */
  def positions(r: Row): Seq[Mapping] = r.getSeq[Row](r.fieldIndex("positions")).flatMap(PageMatrix.fromRow(_).mapping)

}

/** The jobs that run on a Tesseract engine, once per engine. The two engines load different
 * native Tesseract and Leptonica builds, which must not meet in one JVM: Surefire forks a JVM per
 * test class. */
abstract class OcrEngineTest extends OcrInputs {

  import spark.implicits._

  /**
   * Selects the Tesseract binding; each concrete subclass fixes it, so one class loads one
   * engine's natives.
   */
  def tess4j: Boolean

  @Test def imageToTextOnEachEngine(): Unit = {
    val row = new ImageToText().setUseTess4j(tess4j).transform(hello).head()
    assertTrue(row.getAs[String]("text").contains("Hello world"), s"$tess4j ${row.getAs[String]("text")}")
    assertTrue(row.getAs[Double]("confidence") > 50)
    // At word level with an explicit tessdata folder, each word gets its own mapping and the text
    // keeps one line per drawn line.
    val words = new ImageToText().setUseTess4j(tess4j).setPageIteratorLevel(PageIteratorLevel.WORD)
      .setModelData("/usr/share/tesseract-ocr/5/tessdata").transform(images(lines("Hello world", "Quick brown fox"))).head()
    val hello1 = positions(words).find(_.c == "Hello").get
    // "Hello" is drawn from x 20, so its box must start between 10 and 40 and span over 100 px.
    assertTrue(hello1.x > 10 && hello1.x < 40 && hello1.width > 100, hello1.toString)
    assertEquals(Seq("Hello", "world", "Quick", "brown", "fox"), positions(words).map(_.c))
    assertEquals(Seq("Hello world", "Quick brown fox"), words.getAs[String]("text").trim.split("\\R").toSeq, s"$tess4j")
    val blank = images(textImage("", 300, 100))
    // A blank image gives empty text once trimmed.
    assertEquals("", new ImageToText().setUseTess4j(tess4j).transform(blank).head().getAs[String]("text").trim)
  }

  @Test def spacesAndPdfCoordinatesOnEachEngine(): Unit = {
    // Forces word level and the engine for each variant; by default it runs on the 700 x 160
    // "Hello world" image.
    def run(t: ImageToText, df: DataFrame = hello) = t.setUseTess4j(tess4j).setPageIteratorLevel(PageIteratorLevel.WORD).transform(df).head()
    // With spaces on, the mappings include entries whose text is a single space.
    assertTrue(positions(run(new ImageToText().setWithSpaces(true))).exists(_.c == " "), s"$tess4j")
    // a 700 x 160 image at 200 dpi is 252 x 57.6 points; PDF coordinates count from the bottom
    val at200 = hello.withColumn("image", col("image").withField("resolution", lit(200)))
    val pdf = positions(run(new ImageToText().setPdfCoordinates(true), at200)).find(_.c == "Hello").get
    val px = positions(run(new ImageToText(), at200)).find(_.c == "Hello").get
    // The expected pair rescales the pixel box by 72/200 and measures y from the box's bottom edge
    // up from the page bottom.
    assertEquals((px.x * 72 / 200, 160 * 72 / 200 - (px.y + px.height) * 72 / 200), (pdf.x, pdf.y), s"$tess4j")
  }

  @Test def keepLayout(): Unit = {
    val img = textImage("Left", 1400, 160)
    val g = img.createGraphics(); g.setColor(Color.BLACK); g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 64))
    g.drawString("Right", 1000, 100); g.dispose()
    // With a 10 px space width, a word at x 1000 should start near column 100 of the text.
    val text = new ImageToText().setUseTess4j(tess4j).setKeepLayout(true).setOutputSpaceCharacterWidth(10).transform(images(img)).head().getAs[String]("text")
    assertEquals(Seq("Left", "Right"), text.trim.split(" +").toSeq)
    // 1000 px / 10 px per space is about 100; the window 96 to 100 allows for the text before it.
    assertTrue(text.indexOf("Right") > 95 && text.indexOf("Right") < 101, text)
  }

  @Test def hocrLayoutAndTextPdfOnEachEngine(): Unit = {
    val hocr = new ImageToHocr().setUseTess4j(tess4j).transform(hello).head().getAs[String]("hocr")
    assertTrue(hocr.contains("ocrx_word") && hocr.contains(">Hello<"), s"$tess4j $hocr")
    // a rectangle around the first word limits the hOCR to it
    val left = new ImageToHocr().setUseTess4j(tess4j).tesseract().hocr(textImage("Hello world"), new java.awt.Rectangle(0, 0, 205, 160), 0, None)
    assertTrue(left.contains(">Hello<") && !left.contains("world"), s"$tess4j $left")

    val coords = new ImageLayoutAnalyzer().setUseTess4j(tess4j).setPageIteratorLevel(PageIteratorLevel.WORD)
      .transform(hello).head().getAs[Seq[Row]]("region").map(Coordinate.fromRow)
    // Word level yields one region per word, indexed 0 and 1, both on page 0.
    assertEquals(Seq((0, 0), (1, 0)), coords.map(c => (c.index, c.page)), s"$tess4j")
    assertTrue(coords.head.x < coords(1).x)

    val toTextPdf = new ImageToTextPdf().setUseTess4j(tess4j)
    // transformSchema must predict the real output columns in the same order.
    assertEquals(toTextPdf.transformSchema(hello.schema).fieldNames.toSeq, toTextPdf.transform(hello).schema.fieldNames.toSeq)
    val pdf = toTextPdf.transform(hello).head().getAs[Array[Byte]]("pdf")
    // The PDF's text layer must hold the recognised words.
    val doc = PDDocument.load(pdf)
    assertTrue(new PDFTextStripper().getText(doc).contains("Hello world"), s"$tess4j")
    doc.close()
  }

  /** A 2 x 2 table with ruled cells. */
  val table: BufferedImage = {
    // Two columns 400 px wide and two rows 100 px high.
    val img = textImage("", 800, 200)
    val g = img.createGraphics(); g.setColor(Color.BLACK); g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 40))
    Seq(("Name", 0, 0), ("Age", 1, 0), ("Bob", 0, 1), ("42", 1, 1)).foreach { case (t, c, r) =>
      // A 399 x 99 outline keeps each cell's right and bottom border inside the canvas; text
      // starts 30 px in with its baseline at 65.
      g.drawRect(c * 400, r * 100, 399, 99); g.drawString(t, c * 400 + 30, r * 100 + 65) }
    g.dispose(); img
  }
  /**
   * Indexed as [row][column]; each cell has one box inset 5 px (390 x 90), so the ruling lines
   * fall outside it.
   */
  val cells: Seq[Seq[Seq[Seq[Int]]]] = Seq(0, 1).map(r => Seq(0, 1).map(c => Seq(Seq(c * 400 + 5, r * 100 + 5, 390, 90))))

  @Test def cellsAndBrandsToText(): Unit = {
    val df = images(table).withColumn("cells", typedLit(cells))
    val t = new ImageCellsToTextTable().setUseTess4j(tess4j).transform(df).head().getAs[Row]("tables")
    // Field 1 of the table row holds rows of cells, and the first field of each cell is its text.
    assertEquals(Seq(Seq("Name", "Age"), Seq("Bob", "42")), t.getSeq[Seq[Row]](1).map(_.map(_.getString(0))), s"$tess4j")
    val csv = new ImageCellsToTextTable().setUseTess4j(tess4j).setOutputFormat(TableOutputFormat.CSV).transform(df).head()
    // Carriage returns are dropped so the line endings compare the same way on either engine.
    assertEquals("Name,Age\nBob,42", csv.getAs[String]("tables").trim.replace("\r", ""))

    val brands = new ImageBrandsToText().setUseTess4j(tess4j)
      .setBrandsCoords(List(ImageBrand("age", Rectangle2(400, 0, 400, 100)), ImageBrand("bob", Rectangle2(0, 100, 400, 100))))
      .transform(images(table)).head().getAs[Row]("image_brands")
    assertEquals(("Age", "Bob"), (brands.getAs[Row]("age").getString(0).trim, brands.getAs[Row]("bob").getString(0).trim))
    val fromJson = new ImageBrandsToText().setBrandsCoordsStr("""[{"name":"n","rectangle":{"x":0,"y":0,"width":400,"height":100}}]""")
    assertEquals("Name", fromJson.transform(images(table)).head().getAs[Row]("image_brands").getAs[Row]("n").getString(0).trim)
    // A brand named "text" is rejected as soon as it is set.
    assertThrows(classOf[IllegalArgumentException], () => new ImageBrandsToText().setBrandsCoords(List(ImageBrand("text", Rectangle2(0, 0, 1, 1)))))
  }

}

/**
 * Runs the shared engine tests with the non-Tess4j binding.
 */
class PresetsOcrTest extends OcrEngineTest {
  def tess4j: Boolean = false
}

/**
 * Runs the same tests through Tess4j, in a JVM of its own.
 */
class Tess4jOcrTest extends OcrEngineTest {
  def tess4j: Boolean = true
}

/** Options and the stages built on OCR output, on the default engine. */
class OcrTest extends OcrInputs {

  import spark.implicits._

  @Test def imageToTextOptions(): Unit = {
    def run(t: ImageToText, df: DataFrame = hello) = t.setPageIteratorLevel(PageIteratorLevel.WORD).transform(df).head()
    // A confidence threshold of 100 drops every word, leaving the text empty.
    assertEquals("", run(new ImageToText().setConfidenceThreshold(100)).getAs[String]("text"))
    // Blacklisting "H" stops Tesseract emitting that letter, so "Hello" cannot appear while
    // "world" still does.
    val blacklisted = run(new ImageToText().setOcrParams(Array("tessedit_char_blacklist=H"))).getAs[String]("text")
    assertTrue(!blacklisted.contains("Hello") && blacklisted.contains("world"), blacklisted)
    // An unknown language is rejected by the setter itself.
    assertThrows(classOf[Exception], () => new ImageToText().setLanguage("xx"))

  }

  @Test def hocrAnnotations(): Unit = {
    val hocr = new ImageToHocr().transform(images(textImage("Hello, World"))).select("path", "hocr")
    // Field 2 is the token annotations: lower-cased results with the comma split off; "word" keeps
    // the source word, and begins are offsets into "Hello, World" (0, 5, 7).
    val tokens = new HocrTokenizer().transform(hocr).head().getSeq[Row](2).map(Annotation(_))
    assertEquals(Seq("hello", ",", "world"), tokens.map(_.result))
    assertEquals(Seq("Hello,", "Hello,", "World"), tokens.map(_.metadata("word")))
    assertEquals(Seq(0, 5, 7), tokens.map(_.begin))
    val doc = new HocrDocumentAssembler().setOutputCol("doc").transform(hocr)
    // The assembler joins the hOCR words into one document annotation.
    assertEquals("Hello, World", Annotation(doc.head().getAs[Seq[Row]]("doc").head).result)
    assertEquals("document", doc.schema("doc").metadata.getString("annotatorType"))
  }

  @Test def updateTextPositionAndDrawAnnotations(): Unit = {
    // Character mappings 10 px apart for the misread "Hel1o".
    val chars = PageMatrix("Hel1o".zipWithIndex.map { case (c, i) => Mapping(c.toString, 0, i * 10, 0, 10, 20, 12) }.toArray)
    // Word mappings for a misread "Helo wrld" and a correct "again".
    val words = PageMatrix(Array(Mapping("Helo wrld", 0, 0, 0, 90, 20, 12), Mapping("again", 0, 100, 0, 50, 20, 12)))
    // the replacement text starts with a line break, as ImageToText's own text at word level does
    val df = Seq(Seq("\nHello"), Seq("\nHello world again")).toDF("replace_text")
      .withColumn("positions", array(lit(null)).cast(PageMatrix.dataType))
    // Pairs each replacement text with its page matrix, then casts the column back to the page
    // matrix type.
    val withPositions = df.collect().zip(Seq(chars, words)).map { case (r, pm) => (r.getSeq[String](0), Seq(pm)) }.toSeq
      .toDF("replace_text", "positions").withColumn("positions", col("positions").cast(PageMatrix.dataType))
    val out = new UpdateTextPosition().transform(withPositions).collect().map(r =>
      PageMatrix.fromRow(r.getAs[Seq[Row]]("output_positions").head).mapping.map(_.c).mkString("|"))
    // At character level "Hel1o" becomes "Hello", one mapping per character.
    assertEquals("H|e|l|l|o", out(0))
    // At word level the first mapping takes "Hello world" and "again" stays.
    assertEquals("Hello world|again", out(1))

    // Box from x 20, y 40, 100 wide and 60 high.
    val ann = Annotation("named_entity", 0, 4, "Hello", Map("x" -> "20", "y" -> "40", "width" -> "100", "height" -> "60"))
    val drawn = new ImageDrawAnnotations().setInputChunksCol("ner").setFilledRect(true)
      .transform(hello.withColumn("ner", typedLit(Seq(ann)).cast(org.apache.spark.sql.types.ArrayType(Annotation.dataType))))
      .head().getAs[Row]("image_with_chunks")
    val img = Image(drawn).getAsBufferedImage
    // (70, 45) lies inside the filled box and reads 0; (300, 10) lies outside and stays white at
    // 255.
    assertEquals((0, 255), (PixelHelper(img).getGrayValue(70, 45), PixelHelper(img).getGrayValue(300, 10)))
  }

  /**
   * The end offset is inclusive: "Name:" at 0 ends at 4.
   */
  def entity(label: String, word: String, x: Int, y: Int, begin: Int): Annotation =
    Annotation("named_entity", begin, begin + word.length - 1, label,
      Map("word" -> word, "x" -> x.toString, "y" -> y.toString, "width" -> "50", "height" -> "20", "token" -> word))

  @Test def formRelations(): Unit = {
    // the value stands left of the key in the list order, but right of it on the line
    // the last key of a line has no value
    val entities = Seq(entity("b-answer", "John", 200, 12, 6), entity("b-question", "Name:", 10, 10, 0),
      entity("b-question", "Age:", 10, 100, 11), entity("b-answer", "42", 200, 101, 16), entity("b-question", "Phone:", 300, 100, 19))
    val extractor = new FormRelationExtractor().setInputCol("ner")
    val df = Seq("x").toDF("path").withColumn("ner", typedLit(entities).cast(org.apache.spark.sql.types.ArrayType(Annotation.dataType)))
    // input with and without the exception column that visual NER writes
    Seq(df, df.withColumn("exception", lit(""))).foreach(input =>
      assertEquals(extractor.transformSchema(input.schema).fieldNames.toSeq, extractor.transform(input).schema.fieldNames.toSeq))
    val rels = extractor.transform(df).head().getAs[Seq[Row]]("relations").map(Annotation(_))
    // "Name:" (y 10) pairs with "John" (y 12) and "Age:" (y 100) with "42" (y 101), though "John"
    // comes first in the list; "Phone:" has no answer and yields no relation.
    assertEquals(Seq("Name: John", "Age: 42"), rels.map(_.result))
  }

  @Test def foundationOneReport(): Unit = {
    // A section header, the gene list heading, an unrelated line, then gene names separated by
    // spaces.
    val text = Seq("APPENDIX   Genes assayed in this test", "DNA  GENE LIST:  ENTIRE CODING SEQUENCE", "skipped",
      "ABL1   AKT1   ALK").mkString("\n")
    val parser = new FoundationOneReportParser()
    val df = Seq(("r.pdf", text)).toDF("path", "text")
    Seq(df, df.withColumn("exception", lit(""))).foreach(input =>
      assertEquals(parser.transformSchema(input.schema), parser.transform(input).schema))
    val row = parser.transform(df).head()
    val json = org.json4s.jackson.JsonMethods.parse(row.getAs[String]("report"))
    implicit val formats: org.json4s.Formats = org.json4s.DefaultFormats
    // Genes land in the report JSON under Appendix.dna_gene_list.
    assertEquals(List("ABL1", "AKT1", "ALK"), (json \ "Appendix" \ "dna_gene_list").extract[List[String]])
    // An unparseable date gives None rather than an exception.
    assertEquals(None, new com.ixroren.util.CustomDateFormat().parse("not a date"))
    // dates are written in UTC, as their 'Z' says, whatever the machine's zone
    val zone = java.util.TimeZone.getDefault
    // The zone is switched to New York, so epoch 0 must still print as UTC midnight; finally puts
    // the machine's zone back.
    java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"))
    try assertEquals("1970-01-01T00:00:00.000Z", new com.ixroren.util.CustomDateFormat().format(new java.util.Date(0)))
    finally java.util.TimeZone.setDefault(zone)
  }

  @Test def pipelineFromAsImageSavesAndLoads(): Unit = {
    implicit val session = spark
    // asImage comes from the OcrContext implicits and needs the implicit session above.
    val df = binaryFiles("a.png" -> encode(textImage("Hello world"))).asImage("image")
    // Several stages carry non-default params so the reload can be checked to keep them.
    val stages: Array[PipelineStage] = Array(new ImageToText().setOcrParams(Array("user_defined_dpi=300")),
      new ImageToHocr().setOcrParams(Array("user_defined_dpi=300")), new HocrTokenizer(), new HocrDocumentAssembler(),
      new ImageLayoutAnalyzer(), new ImageToTextPdf().setInputCol("image"), new ImageBrandsToText().setOutputCol("b"),
      new ImageCellsToTextTable().setMargin(2).setStrip(false).setCellsCol("c"))
    val dir = tempDir().resolve("ocr").toString
    new Pipeline().setStages(stages).write.save(dir)
    val loaded = Pipeline.load(dir).getStages
    assertEquals(stages.map(_.getClass).toSeq, loaded.map(_.getClass).toSeq)
    // The non-default margin of 2 survives the save and load.
    assertEquals(2, loaded.last.asInstanceOf[ImageCellsToTextTable].getOrDefault(loaded.last.asInstanceOf[ImageCellsToTextTable].margin))
    // Only the first four loaded stages are fitted and run: text, hOCR, tokenizer and document
    // assembler.
    val out = new Pipeline().setStages(loaded.take(4)).fit(df).transform(df).head()
    assertTrue(out.getAs[String]("text").contains("Hello world"))
    assertEquals("Hello world", Annotation(out.getAs[Seq[Row]]("document").head).result)
    Seq(new UpdateTextPosition(), new ImageDrawAnnotations(), new FormRelationExtractor(), new FoundationOneReportParser())
      .foreach { s =>
        val p = tempDir().resolve("s").toString
        s.asInstanceOf[org.apache.spark.ml.util.MLWritable].write.save(p)
        // Each stage is also saved inside a one-stage pipeline, overwriting the same path, and
        // must load back as the same class.
        assertEquals(s.getClass, Pipeline.load({ new Pipeline().setStages(Array(s)).write.overwrite().save(p); p }).getStages.head.getClass)
      }
  }

}
