/*
 * Tests the document transformers end to end on inputs built in memory: PDFs drawn with PDFBox, a
 * Word file built with POI's XWPF API, and slide shows in both PowerPoint formats, all fed in
 * through the binaryFiles helper. Small helpers build these bytes and read results back as page
 * text, rendered pages or images from image columns. Many tests also check that transformSchema
 * matches the schema the transform really produces. The last test saves every stage in one
 * pipeline and checks that each keeps its class and params after a reload.
 */
package com.ixroren.ocr

import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage
import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.nio.file.Files
import javax.imageio.ImageIO

import com.ixroren.ocr.TestSpark._
import com.ixroren.ocr.schema.{Coordinate, Image, Mapping, PageMatrix}
import com.ixroren.ocr.transformers._
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.pdmodel.{PDDocument, PDPage, PDPageContentStream}
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.poi.hslf.usermodel.HSLFSlideShow
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.spark.ml.{Pipeline, PipelineModel, PipelineStage}
import org.apache.spark.sql.functions.{col, lit, typedLit, when}
import org.apache.spark.sql.{DataFrame, Row}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class DocumentsTest extends SparkTest {

  import spark.implicits._

  /**
   * Runs a writer against an in-memory stream and returns the bytes it wrote.
   */
  def bytes(write: ByteArrayOutputStream => Unit): Array[Byte] = {
    val out = new ByteArrayOutputStream(); write(out); out.toByteArray
  }

  /** Letter pages with a line of text each; an image under the text; a ruled 2 x 2 table. */
  def pdf(texts: Seq[String], image: Boolean = true, table: Boolean = false): Array[Byte] = {
    val doc = new PDDocument()
    texts.foreach { text =>
      val page = new PDPage(PDRectangle.LETTER)
      doc.addPage(page)
      val cs = new PDPageContentStream(doc, page)
      // PDF coordinates start at the bottom left in points, so y 700 puts the line near the top of
      // the 792 pt page.
      cs.beginText(); cs.setFont(PDType1Font.HELVETICA, 24); cs.newLineAtOffset(72, 700); cs.showText(text); cs.endText()
      // The 200 x 50 pixel image is drawn at 200 x 50 points, below the text line.
      if (image) cs.drawImage(LosslessFactory.createFromImage(doc, textImage("IMG", 200, 50, fontSize = 30)), 72, 500)
      if (table) {
        // Lines at y 400, 370 and 340 from x 72 to 372, and at x 72, 222 and 372 from y 400 to
        // 340, make a 2 x 2 grid of 150 x 30 pt cells.
        for (i <- 0 to 2) { cs.moveTo(72, 400 - i * 30); cs.lineTo(372, 400 - i * 30); cs.moveTo(72 + i * 150, 400); cs.lineTo(72 + i * 150, 340) }
        cs.stroke()
        // Text starts 8 pt from each cell's left edge at baseline 380 or 350, inside the upper or
        // lower row.
        Seq(("Name", 0, 0), ("Age", 1, 0), ("Bob", 0, 1), ("42", 1, 1)).foreach { case (t, c, r) =>
          cs.beginText(); cs.setFont(PDType1Font.HELVETICA, 12); cs.newLineAtOffset(80 + c * 150, 380 - r * 30); cs.showText(t); cs.endText()
        }
      }
      cs.close()
    }
    bytes(doc.save)
  }

  /**
   * Extracts the text of each page on its own, with 1-based page numbers as PDFTextStripper uses
   * them.
   */
  def pages(pdf: Array[Byte]): Seq[String] = {
    val doc = PDDocument.load(pdf)
    val texts = (1 to doc.getNumberOfPages).map { p =>
      val s = new PDFTextStripper(); s.setStartPage(p); s.setEndPage(p); s.getText(doc).trim
    }
    doc.close(); texts
  }

  /**
   * Renders a 0-based page at the default 72 dpi, so pixels match points.
   */
  def render(pdf: Array[Byte], page: Int): BufferedImage = {
    val doc = PDDocument.load(pdf); val img = new PDFRenderer(doc).renderImage(page); doc.close(); img
  }

  def img(r: Row, c: String): BufferedImage = Image(r.getAs[Row](c)).getAsBufferedImage

  /**
   * Three letter pages, each with a text line and an embedded image.
   */
  val threePages: DataFrame = binaryFiles("doc.pdf" -> pdf(Seq("Page one", "Page two", "Page three")))

  @Test def pdfToImage(): Unit = {
    // At 72 dpi a letter page renders to 612 x 792 pixels.
    val rows = new PdfToImage().setResolution(72).transform(threePages).orderBy("pagenum").collect()
    assertEquals(Seq(0, 1, 2), rows.map(_.getAs[Int]("pagenum")).toSeq)
    assertEquals(3, rows.head.getAs[Int]("total_pages"))
    assertEquals((612, 792, BufferedImage.TYPE_BYTE_GRAY), (img(rows.head, "image").getWidth, img(rows.head, "image").getHeight,
      img(rows.head, "image").getType))

    // With splitPage off the pages are stacked into one image: 3 x 792 = 2376 pixels high.
    val merged = new PdfToImage().setResolution(72).setSplitPage(false).transform(threePages).collect()
    assertEquals(Seq(3 * 792), merged.map(img(_, "image").getHeight).toSeq)

    // With batches of 2 pages both strategies must still yield each page once, numbered 0 to 2,
    // and keep the total of 3.
    Seq(SplittingStrategy.FIXED_SIZE_OF_PARTITION, SplittingStrategy.FIXED_NUMBER_OF_PARTITIONS).foreach { s =>
      val batched = new PdfToImage().setResolution(36).setSplitNumBatch(2).setSplittingStategy(s)
        .transform(threePages).collect()
      // Sorted because the batches may come back in any order.
      assertEquals(Seq(0, 1, 2), batched.map(_.getAs[Int]("pagenum")).sorted.toSeq, s"strategy $s")
      assertEquals(Set(3), batched.map(_.getAs[Int]("total_pages")).toSet)
    }

    // split pieces keep the input column's own name
    assertEquals(3, new PdfToImage().setResolution(36).setSplitNumBatch(2).setInputCol("pdf")
      .transform(threePages.withColumnRenamed("content", "pdf")).count())
    // a page number column already there gives way to the new one
    assertEquals(Seq(0, 1, 2), new PdfToImage().setResolution(36).transform(threePages.withColumn("pagenum", lit(7)))
      .collect().map(_.getAs[Int]("pagenum")).sorted.toSeq)

    // The test expects no image when a text column of this length is already present.
    val withText = threePages.withColumn("text", lit("a text long enough to be used instead"))
    assertNull(new PdfToImage().transform(withText).head().getAs[Row]("image"))

    val binarized = img(new PdfToImage().setResolution(72).setBinarization(true)
      .setBinarizationParams(Array("method=otsu")).transform(threePages).head(), "image")
    // Otsu binarization must leave only pure black and white grey levels across the whole 612 x
    // 792 page.
    assertEquals(Set(0, 255), (for (x <- 0 until 612; y <- 0 until 792) yield PixelHelper(binarized).getGrayValue(x, y)).toSet)

    Seq(BufferedImage.TYPE_BYTE_BINARY, BufferedImage.TYPE_3BYTE_BGR).foreach { t =>
      assertEquals(t, img(new PdfToImage().setResolution(36).setImageType(t).transform(threePages).head(), "image").getType)
    }
    // Bytes that are not a PDF give a row with a null image and an error message, not a failed
    // job.
    val bad = new PdfToImage().transform(binaryFiles("x.pdf" -> "no pdf".getBytes)).head()
    assertNull(bad.getAs[Row]("image"))
    assertFalse(bad.getAs[String]("exception").isEmpty)
  }

  @Test def pdfSplitter(): Unit = {
    // Batches of 2 split three pages into a two-page and a one-page document; only the first line
    // of each page's text is compared.
    val pieces = new PdfSplitter().setSplitNumBatch(2).transform(threePages).orderBy("documentnum").collect()
    assertEquals(Seq(Seq("Page one", "Page two"), Seq("Page three")), pieces.map(r => pages(r.getAs[Array[Byte]]("content_split")).map(_.split("\n").head)).toSeq)
    // the columns it declares let the next stage join it in a pipeline
    val stages = Array[PipelineStage](new PdfSplitter().setSplitNumBatch(2), new PdfToImage().setInputCol("content_split").setResolution(36))
    assertEquals(3, new Pipeline().setStages(stages).fit(threePages).transform(threePages).count())
  }

  @Test def pdfToTextTable(): Unit = {
    val df = binaryFiles("t.pdf" -> pdf(Seq("Tables", "More"), image = false, table = true))
    // The tables struct holds a Coordinate first, read here for its page, and the rows of cells
    // second, with each cell's text at index 0.
    def cells(t: PdfToTextTable) = t.transform(df).collect().map { r =>
      val table = r.getAs[Row]("tables")
      (Coordinate(table.getAs[Row](0)).page, table.getSeq[Seq[Row]](1).map(_.map(_.getString(0).trim)))
    }.toSeq
    val expected = Seq(Seq("Name", "Age"), Seq("Bob", "42"))
    // Only each table's last two rows are compared with the expected grid.
    assertEquals(Seq((0, expected), (1, expected)), cells(new PdfToTextTable()).map { case (p, rows) => (p, rows.takeRight(2)) })
    assertEquals(new PdfToTextTable().transformSchema(df.schema), new PdfToTextTable().transform(df).schema)
    // The spreadsheet method limited to page index 1 must return just that page's table.
    assertEquals(Seq((1, expected)), cells(new PdfToTextTable().setMethod("spreadsheet").setPageIndex(1)))
    assertEquals(expected, cells(new PdfToTextTable().setMethod("basic").setPageIndex(0)).head._2.takeRight(2))
    // With guessing on, only the presence of "Bob" is checked, not the grid shape.
    assertTrue(cells(new PdfToTextTable().setMethod("basic").setGuess(true).setPageIndex(0)).flatMap(_._2.flatten).contains("Bob"))

    val table = new PDFTableExtractor("spreadsheet").extractTables(pdf(Seq("T"), image = false, table = true), 0).head._1
    assertTrue(PDFTableExtractor.toJson(table).contains("\"text\":\"Bob\""))
    // An unknown method name must be rejected with IllegalArgumentException.
    assertThrows(classOf[IllegalArgumentException], () => new PDFTableExtractor("nope").extractTables(pdf(Seq("T")), 0))
  }

  @Test def pdfAssemblerAndDrawRegions(): Unit = {
    // Three one-page PDFs given in the order 2, 0, 1, so the assembler must sort by pagenum.
    val onePage = Seq(2 -> "Third", 0 -> "First", 1 -> "Second").map { case (n, t) => ("doc.pdf", pdf(Seq(t), image = false), n) }
    val onePageDf = onePage.toDF("path", "pdf_page", "pagenum")
    assertEquals(new PdfAssembler().transformSchema(onePageDf.schema), new PdfAssembler().transform(onePageDf).schema)
    val assembled = new PdfAssembler().transform(onePageDf).head().getAs[Array[Byte]]("pdf")
    assertEquals(Seq("First", "Second", "Third"), pages(assembled))

    // Two regions with the same box whose first two fields differ; below, only the second page is
    // expected to get an outline.
    val regions = Seq(Coordinate(0, 1, 100, 100, 200, 50), Coordinate(1, -1, 100, 100, 200, 50))
    val withRegions = binaryFiles("d.pdf" -> pdf(Seq("a", "b"), image = false)).withColumn("region", typedLit(regions))
      .withColumn("exception", lit(""))
    val drawRegions = new PdfDrawRegions().setLineWidth(3)
    assertEquals(drawRegions.transformSchema(withRegions.schema).fieldNames.toSeq, drawRegions.transform(withRegions).schema.fieldNames.toSeq)
    val drawn = drawRegions.transform(withRegions).head().getAs[Array[Byte]]("pdf_regions")
    // A page counts as drawn if any pixel is pure opaque red in row 100, row 101 or row 691 (792 -
    // 101), which covers y 100 read from either edge of the page.
    def red(page: Int) = { val i = render(drawn, page); (0 until i.getWidth).exists(x => i.getRGB(x, 101) == 0xFFFF0000 || i.getRGB(x, 100) == 0xFFFF0000 || i.getRGB(x, 792 - 101) == 0xFFFF0000) }
    assertEquals((false, true), (red(0), red(1)))
  }

  @Test def textAndImagesToPdf(): Unit = {
    // The media box checked below is 0.4 of this image's 1700 x 2200 pixel size.
    val page = Image("scan.png", textImage("Hello", 1700, 2200), 200)
    // Each row carries one Mapping for its text, at x 100, y 200, 300 x 60 pixels, font size 40.
    def row(pageNum: Int, text: String) = ("scan.png", pageNum, text, Seq(PageMatrix(Array(Mapping(text, 0, 100, 200, 300, 60, 40)))))
    // Rows are given in reverse page order, and positions are cast to the schema TextToPdf reads.
    val df = Seq(row(1, "Second"), row(0, "Hello")).toDF("path", "pagenum", "text", "positions")
      .withColumn("positions", col("positions").cast(PageMatrix.dataType))
      .withColumn("image", typedLit(page).cast(Image.columnSchema)).withColumn("content", lit(Array[Byte]()))
    assertEquals(new TextToPdf().transformSchema(df.schema), new TextToPdf().transform(df).schema)
    val result = new TextToPdf().transform(df).head()
    val out = result.getAs[Array[Byte]]("pdf")
    val doc = PDDocument.load(out)
    assertEquals((680f, 880f), (doc.getPage(0).getMediaBox.getWidth, doc.getPage(0).getMediaBox.getHeight))
    doc.close()
    // pages follow the page numbers, not the order of the rows
    assertEquals((Seq("Hello", "Second"), Seq("Hello", "Second")), (pages(out), result.getSeq[String](1)))

    // Widths 700, 300 and 500 end up as two documents: "a" holds 300 as page 0 and 700 as page 1,
    // "b" holds only 500.
    val images = new BinaryToImage().transform(binaryFiles(Seq(700, 300, 500).map(w => s"$w.png" -> encode(textImage(width = w))): _*))
      .withColumn("pagenum", when(col("path").endsWith("700.png"), 1).otherwise(0))
      .withColumn("path", when(col("path").endsWith("500.png"), "b").otherwise("a"))
    assertEquals(new ImageToPdf().transformSchema(images.schema), new ImageToPdf().transform(images).schema)
    val merged = new ImageToPdf().transform(images).collect().map { r =>
      val mergedDoc = PDDocument.load(r.getAs[Array[Byte]]("content"))
      // Each page's width in points must equal its image's width in pixels.
      try r.getAs[String]("path") -> mergedDoc.getPages.asScala.map(_.getMediaBox.getWidth).toSeq finally mergedDoc.close()
    }.toMap
    assertEquals(Map("a" -> Seq(300f, 700f), "b" -> Seq(500f)), merged)
  }

  def docx: Array[Byte] = {
    val doc = new XWPFDocument()
    doc.createStyles()
    val section = doc.getDocument.getBody.addNewSectPr()
    // Sizes are in twips (1/20 pt): 12240 x 15840 is a letter page and 1440 is a one-inch margin.
    val (size, margin, b) = (section.addNewPgSz(), section.addNewPgMar(), java.math.BigInteger.valueOf(_: Long))
    size.setW(b(12240)); size.setH(b(15840))
    Seq[java.math.BigInteger => Unit](margin.setLeft, margin.setRight, margin.setTop, margin.setBottom).foreach(_(b(1440)))
    doc.createParagraph().createRun().setText("Hello docx")
    val table = doc.createTable(2, 2)
    // An explicit grid of two 4000-twip columns sets the table's column widths.
    val grid = table.getCTTbl.addNewTblGrid()
    (1 to 2).foreach(_ => grid.addNewGridCol().setW(b(4000)))
    table.setWidth("8000")
    Seq("Name", "Age", "Bob", "42").zipWithIndex.foreach { case (t, i) =>
      // Cell i sits at row i / 2 and column i % 2, filling Name, Age, then Bob, 42.
      val cell = table.getRow(i / 2).getCell(i % 2); cell.setText(t); cell.setWidth("4000") }
    bytes(doc.write)
  }

  @Test def wordDocuments(): Unit = {
    val df = binaryFiles("a.docx" -> docx)
    assertTrue(pages(new DocToPdf().transform(df).head().getAs[Array[Byte]]("pdf")).head.contains("Hello docx"))
    val text = new DocToText().transform(df).head()
    assertTrue(text.getAs[String]("text").contains("Hello docx") && text.getAs[String]("text").contains("Bob"))
    val table = new DocToTextTable().transform(df).head().getAs[Row]("tables")
    assertEquals(Seq(Seq("Name", "Age"), Seq("Bob", "42")), table.getSeq[Seq[Row]](1).map(_.map(_.getString(0))))
    // Bytes that are not a Word file must yield a non-empty exception rather than a failure.
    assertTrue(new DocToText().transform(binaryFiles("b.docx" -> "x".getBytes)).head().getAs[String]("exception").nonEmpty)
  }

  /**
   * Uses POI's common SlideShow API so one builder serves both .ppt and .pptx: a black 100 x 100
   * pt box at 100, 200 and a 2 x 2 table at 50, 50.
   */
  def slides(show: org.apache.poi.sl.usermodel.SlideShow[_, _]): Array[Byte] = {
    val slide = show.createSlide()
    val box = slide.createAutoShape()
    box.setShapeType(org.apache.poi.sl.usermodel.ShapeType.RECT)
    box.setAnchor(new Rectangle2D.Double(100, 200, 100, 100))
    box.setFillColor(java.awt.Color.BLACK)
    val table = slide.createTable(2, 2)
    Seq("Name", "Age", "Bob", "42").zipWithIndex.foreach { case (t, i) => table.getCell(i / 2, i % 2).setText(t) }
    table.setAnchor(new Rectangle2D.Double(50, 50, 300, 80))
    bytes(show.write)
  }

  @Test def powerPoint(): Unit = {
    val df = binaryFiles("a.ppt" -> slides(new HSLFSlideShow()), "b.pptx" -> slides(new XMLSlideShow())).orderBy("path")
    new PptToPdf().transform(df).collect().foreach { r =>
      val doc = PDDocument.load(r.getAs[Array[Byte]]("pdf"))
      val box = doc.getPage(0).getMediaBox
      // Both formats' default slide size is 720 x 540 pt, which the PDF page must keep.
      assertEquals((720f, 540f), (box.getWidth, box.getHeight), r.getAs[String]("path"))
      val page = new PDFRenderer(doc).renderImage(0)
      // The slide fills its bitmap (zoom applied): the 100 pt box at 100, 200 spans 72 pt in the
      // 518.4 pt wide table cell that starts at 100.8, 36.
      def dark(x: Int, y: Int) = PixelHelper(page).getGrayValue(x, y) < 128
      // At scale 0.72 the box spans x 172.8 to 244.8 and y 180 to 252, so the first two points
      // fall inside it and x 250 falls just outside.
      assertEquals(Seq(true, true, false), Seq(dark(176, 183), dark(242, 249), dark(250, 249)), r.getAs[String]("path"))
      doc.close()
    }
    val tables = new PptToTextTable().transform(df).collect()
    tables.foreach(r => assertEquals(Seq(Seq("Name", "Age"), Seq("Bob", "42")),
      r.getAs[Row]("tables").getSeq[Seq[Row]](1).map(_.map(_.getString(0))), r.getAs[String]("path")))
    val csv = new PptToTextTable().setOutputFormat(TableOutputFormat.CSV).transform(df).collect()
    // Carriage returns are dropped so line endings don't matter, and distinct must leave one
    // string, meaning both formats give the same CSV.
    assertEquals(Seq("Name,Age\nBob,42"), csv.map(_.getAs[String]("tables").trim.replace("\r", "")).distinct.toSeq)
  }

  @Test def fileWriter(): Unit = {
    val images = new BinaryToImage().transform(binaryFiles("a.png" -> encode(textImage(width = 321))))
    val dir = tempDir()
    // Writes each image as a PNG whose file name starts with the prefix "scan".
    images.select("image").write.format("binaryFormat").option("type", "image").option("prefix", "scan").save(dir.resolve("img").toString)
    // The field option picks which column is written; coalesce(1) leaves a single output file.
    Seq(("x.pdf", pdf(Seq("Written")), "hello text")).toDF("path", "pdf", "text").coalesce(1).write.format("binaryFormat")
      .option("type", "pdf").option("field", "pdf").save(dir.resolve("pdf").toString)
    Seq(("x", "hello text")).toDF("path", "text").coalesce(1).write.format("binaryFormat")
      .option("type", "text").option("field", "text").option("prefix", "t").save(dir.resolve("txt").toString)
    // Leaves out Spark's bookkeeping files, whose names start with "_" or ".".
    def files(sub: String) = Files.list(dir.resolve(sub)).iterator().asScala.filterNot(_.getFileName.toString.matches("^[._].*")).toSeq
    val png = files("img")
    assertTrue(png.forall(p => p.getFileName.toString.startsWith("scan") && p.toString.endsWith(".png")), png.mkString)
    assertEquals(321, ImageIO.read(png.head.toFile).getWidth)
    assertEquals(Seq("Written"), pages(Files.readAllBytes(files("pdf").head)))
    assertEquals("hello text", new String(Files.readAllBytes(files("txt").head)))
    // A write with none of the format's options is expected to throw.
    assertThrows(classOf[Exception], () => Seq("x").toDF("text").write.format("binaryFormat").save(dir.resolve("none").toString))
    // a grey image has no WBMP writer: the write fails instead of leaving no file
    assertThrows(classOf[Exception], () => images.select("image").write.format("binaryFormat").option("type", "image")
      .option("extension", "wbmp").save(dir.resolve("wbmp").toString))
  }

  @Test def mergedImagesOfPage(): Unit = {
    val doc = new PDDocument()
    val page = new PDPage(PDRectangle.LETTER)
    doc.addPage(page)
    val cs = new PDPageContentStream(doc, page)
    cs.drawImage(LosslessFactory.createFromImage(doc, textImage("top", 300, 40)), 50, 500)
    cs.drawImage(LosslessFactory.createFromImage(doc, textImage("bottom", 300, 60)), 50, 440)
    cs.close()
    // held until the end, so that no collection closes it while its page is read
    val loaded = PDDocument.load(bytes(doc.save))
    // getMergedImages returns an Option; get throws if the page had no images.
    val merged = new MultiImagePDFPage(loaded.getPage(0)).getMergedImages().get
    loaded.close()
    // The 300 x 40 and 300 x 60 images are stacked into one 300 x 100 grey image.
    assertEquals((300, 100, BufferedImage.TYPE_BYTE_GRAY), (merged.getWidth, merged.getHeight, merged.getType))
  }

  @Test def stagesSaveAndLoad(): Unit = {
    // Each stage has at least one param set away from its default, so the reload check below is
    // not trivial.
    val stages: Seq[PipelineStage] = Seq(new PdfToImage().setResolution(50).setSplitNumBatch(3), new PdfSplitter().setSplitNumBatch(7),
      new PdfToTextTable().setMethod("basic"), new PdfAssembler().setInputCol("p"), new PdfDrawRegions().setLineWidth(5),
      new TextToPdf().setInputImage("img"), new ImageToPdf().setOriginCol("o"), new DocToPdf().setOutputCol("d"),
      new DocToText().setOutputCol("t"), new DocToTextTable().setOutputCol("tt"), new PptToPdf().setOutputCol("pp"),
      new PptToTextTable().setOutputFormat("csv"))
    val dir = tempDir().resolve("stages").toString
    new Pipeline().setStages(stages.toArray).write.save(dir)
    val loaded = Pipeline.load(dir).getStages
    // Params are compared by name and toString value, so array values compare by their contents'
    // text rather than by reference.
    stages.zip(loaded).foreach { case (a, b) =>
      assertEquals(a.getClass, b.getClass)
      assertEquals(a.extractParamMap().toSeq.map(p => p.param.name -> p.value.toString).toMap,
        b.extractParamMap().toSeq.map(p => p.param.name -> p.value.toString).toMap)
    }
  }

}
