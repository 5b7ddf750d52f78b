/*
 * Tests the image cleanup stages: binarizers, scalers, skew correction, noise scoring, morphology,
 * cropping, region splitting and drawing, and saving and loading a pipeline that chains them.
 * Inputs are synthetic images built by the helpers. images encodes each as a PNG named by its
 * index and loads it through BinaryToImage. out decodes an image column back, gray reads one
 * pixel, and darkPixels counts pixels below 128. Expected values are worked out from the known
 * geometry of each drawn image.
 */
package com.ixroren.ocr

import java.awt.Color
import java.awt.image.BufferedImage
import java.awt.image.BufferedImage.TYPE_BYTE_GRAY

import com.ixroren.ocr.TestSpark._
import com.ixroren.ocr.schema.{Coordinate, Image}
import com.ixroren.ocr.transformers._
import org.apache.spark.ml.{Pipeline, PipelineModel, PipelineStage}
import org.apache.spark.sql.functions.typedLit
import org.apache.spark.sql.{DataFrame, Row}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ImageCleanupTest extends SparkTest {

  /**
   * Files are named 0.png, 1.png and so on, and sorted by path as strings, so row order matches
   * argument order only for up to ten images.
   */
  def images(imgs: BufferedImage*): DataFrame =
    new BinaryToImage().transform(binaryFiles(imgs.zipWithIndex.map { case (img, i) => s"$i.png" -> encode(img) }: _*))
      .orderBy("path")

  /**
   * Collects every row and decodes the named column, one image per row in frame order.
   */
  def out(df: DataFrame, col: String): Seq[BufferedImage] =
    df.collect().map(r => Image(r.getAs[Row](col)).getAsBufferedImage).toSeq

  def gray(img: BufferedImage, x: Int, y: Int): Int = PixelHelper(img).getGrayValue(x, y)

  def darkPixels(img: BufferedImage): Int =
    (for (x <- 0 until img.getWidth; y <- 0 until img.getHeight if gray(img, x, y) < 128) yield 1).size

  /**
   * Starts from an all-white grey image with the pen set to black, so anything draw paints is
   * dark. The graphics context is disposed afterwards.
   */
  def blank(w: Int, h: Int)(draw: java.awt.Graphics2D => Unit): BufferedImage = {
    val img = new BufferedImage(w, h, TYPE_BYTE_GRAY)
    val g = img.createGraphics()
    g.setColor(Color.WHITE); g.fillRect(0, 0, w, h); g.setColor(Color.BLACK)
    draw(g)
    g.dispose()
    img
  }

  /** Grey level equal to the column. */
  val gradient: BufferedImage = {
    // Each of the four rows runs 0..255 left to right, so a pixel's grey value equals its column.
    val img = new BufferedImage(256, 4, TYPE_BYTE_GRAY)
    for (x <- 0 until 256; y <- 0 until 4) img.getRaster.setSample(x, y, 0, x)
    img
  }

  /**
   * Twelve text lines with baselines at y 30, 60, …, 360, all within the 400-pixel height.
   */
  val lines: BufferedImage = blank(500, 400) { g =>
    g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 20))
    (0 until 12).foreach(i => g.drawString("Hello world, this is a line of text", 10, 30 + i * 30))
  }

  @Test def binarizerThreshold(): Unit = {
    val result = out(new ImageBinarizer().transform(images(gradient)), "binarized_image").head
    assertEquals(Set(0, 255), (0 until 256).map(gray(result, _, 1)).toSet)
    // The default threshold cuts between 169 and 170: columns up to 169 turn black, from 170 on
    // white.
    assertEquals((0, 255), (gray(result, 169, 0), gray(result, 170, 0)))
  }

  @Test def adaptiveBinarizerMethods(): Unit = {
    val input = textImage()
    Seq(ThresholdingMethod.GAUSSIAN, ThresholdingMethod.OTSU, ThresholdingMethod.SAUVOLA).foreach { m =>
      // BoofCV's Sauvola needs a window well under the image size
      val stage = new ImageAdaptiveBinarizer().setMethod(m)
      if (m == ThresholdingMethod.SAUVOLA) stage.setWidth(15).setScale(0.3f)
      val result = out(stage.transform(images(input)), "binarized_image").head
      assertEquals(BufferedImage.TYPE_BYTE_BINARY, result.getType)
      // The corner pixel (3, 3) is background and must stay white under every method.
      assertEquals(255, gray(result, 3, 3), m)
      // The dark-pixel count must stay within a factor of two of the input's, showing the text was
      // kept and not erased or flooded.
      val ratio = darkPixels(result).toDouble / darkPixels(input)
      assertTrue(ratio > 0.5 && ratio < 2, s"$m $ratio")
    }
    // An unknown method name does not throw: the image is null and the exception message names the
    // bad value.
    val bad = new ImageAdaptiveBinarizer().setMethod("nope").transform(images(input)).head()
    assertNull(bad.getAs[Row]("binarized_image"))
    assertTrue(bad.getAs[String]("exception").contains("nope"))
  }

  @Test def scalers(): Unit = {
    val df = images(textImage()) // 700 x 160
    def size(s: ImageScaler) = out(s.transform(df), "scaled_image").map(i => (i.getWidth, i.getHeight)).head
    assertEquals((1400, 320), size(new ImageScaler().setScaleFactor(2f)))
    assertEquals((300, 50), size(new ImageScaler().setWidth(300).setHeight(50)))
    // Keeping the ratio inside 300 x 50, height is the limit: 50 / 160 = 0.3125, and 700 × 0.3125
    // = 218.75, which truncates to 218.
    assertEquals((218, 50), size(new ImageScaler().setWidth(300).setHeight(50).setKeepRatio(true)))
    // With only the width given, height follows the ratio: 350 / 700 = 0.5, so 160 becomes 80.
    assertEquals((350, 80), size(new ImageScaler().setWidth(350)))

    // For the 500-wide lines page and desired size 40, the result must be wider than 600, meaning
    // the page was enlarged.
    val adaptive = out(new ImageAdaptiveScaler().setDesiredSize(40).transform(images(lines)), "scaled_image").head
    assertTrue(adaptive.getWidth > 600, s"${adaptive.getWidth}")
    // evenly spaced peaks give equal strides, whose length is the period
    val peaks = (0 until 70).map(i => i -> (if (i % 20 == 10) 1.0 else 0.0)).toList
    assertEquals(Some(20), new ImageAdaptiveScaler().findLocalMax(peaks, 5))
  }

  @Test def skewCorrector(): Unit = {
    // The page is turned by 3 degrees with the keepWhite flag set.
    val skewed = new ImageSkewCorrector().rotate(lines, 3, keepWhite = true)
    // diff repaints a copy black wherever its darkness differs from the unrotated lines page and
    // white elsewhere, then counts the black pixels, giving the number of mismatched pixels.
    def diff(a: BufferedImage) = darkPixels(blank(500, 400)(_.drawImage(a, 0, 0, null)) match {
      case img => for (x <- 0 until 500; y <- 0 until 400) img.getRaster.setSample(x, y, 0,
        if ((gray(img, x, y) < 128) != (gray(lines, x, y) < 128)) 0 else 255); img
    })
    val corrected = out(new ImageSkewCorrector().transform(images(skewed)), "corrected_image").head
    // Correction must remove more than half of the mismatch the rotation introduced.
    assertTrue(diff(corrected) < diff(skewed) / 2, s"${diff(corrected)} ${diff(skewed)}")

    // A black bar 10 pixels wide on the left of a 100 x 50 image.
    val bar = blank(100, 50)(_.fillRect(0, 0, 10, 50))
    val turned = out(new ImageSkewCorrector().setAutomaticSkewCorrection(false).setRotationAngle(180)
      .transform(images(bar)), "corrected_image").head
    // After a 180-degree turn the bar sits at the right, so x = 5 is white and x = 95 is black.
    assertEquals((255, 0), (gray(turned, 5, 25), gray(turned, 95, 25)))
  }

  @Test def noiseScorer(): Unit = {
    // A fixed seed makes the noise the same on every run.
    val rnd = new scala.util.Random(1)
    val noisy = blank(100, 100)(_ => ())
    // Samples are drawn uniformly from 40..209.
    for (x <- 0 until 100; y <- 0 until 100) noisy.getRaster.setSample(x, y, 0, 40 + rnd.nextInt(170))
    // Both rows get the same two 50 x 50 regions: the top-left and the bottom-right quarter.
    val withRegions = images(textImage(width = 100, height = 100), noisy)
      .withColumn("region", typedLit(Seq(Coordinate(0, 0, 0, 0, 50, 50), Coordinate(1, 0, 50, 50, 50, 50))))

    val byRegions = new ImageNoiseScorer().transform(withRegions).collect().map(_.getAs[Seq[Double]]("noisescores"))
    assertEquals(Seq(2, 2), byRegions.map(_.size).toSeq)
    // One score per region. Every region of the text page scores below 0.1 and every region of the
    // noise page above 1.
    assertTrue(byRegions(0).max < 0.1 && byRegions(1).min > 1, byRegions.map(_.mkString(",")).mkString(";"))

    val whole = new ImageNoiseScorer().setByRegions(false).setMethod(NoiseMethod.VARIANCE)
      .transform(withRegions).collect().map(_.getAs[Seq[Double]]("noisescores"))
    // With byRegions off there is a single score per image, and the noise page's variance must
    // exceed the text page's.
    assertEquals(1, whole(1).size)
    assertTrue(whole(1).head > whole(0).head, whole.map(_.mkString).mkString(";"))
  }

  @Test def morphology(): Unit = {
    // Two 3 x 3 squares at x 5..7 and 9..11, y 5..7, with a one-pixel gap at column 8.
    val squares = blank(30, 20) { g => g.fillRect(5, 5, 3, 3); g.fillRect(9, 5, 3, 3) }
    def run(op: String) = out(new ImageMorphologyOperation().setOperartion(op).setOutputCol("m")
      .transform(images(squares)), "m").head
    // dark pixels at: a square's centre, its corner, beside it, the gap (middle row, top row)
    def at(img: BufferedImage) = Seq((6, 6), (5, 5), (4, 6), (8, 6), (8, 5)).map { case (x, y) => gray(img, x, y) == 0 }
    assertEquals(Seq(true, false, false, false, false), at(run(MorphologyOperation.EROSION)))
    assertEquals(Seq(true, true, true, true, true), at(run(MorphologyOperation.DILATION)))
    assertEquals(Seq(true, false, false, false, false), at(run(MorphologyOperation.OPENING)))
    assertEquals(Seq(true, true, false, true, false), at(run(MorphologyOperation.CLOSING)))

    // Kernel size 1 grows the 3 x 3 square by one pixel on each side: 5 × 5 = 25 dark pixels.
    val eroded = out(new ImageErosion().setKernelSize(1).transform(images(blank(20, 20)(_.fillRect(5, 5, 3, 3)))),
      "eroded_image").head
    assertEquals(25, darkPixels(eroded))
  }

  @Test def cropper(): Unit = {
    // Squares of 2, 3 and 4 pixels at x = 20, 60 and 120, all starting at y = 30.
    val df = images(blank(200, 100) { g => g.fillRect(20, 30, 2, 2); g.fillRect(60, 30, 3, 3); g.fillRect(120, 30, 4, 4) })
    val rect = out(new ImageCropper().setCropRectangle(new java.awt.Rectangle(20, 30, 40, 10)).transform(df), "cropped_image").head
    // The crop starts at the first square's corner, so (0, 0) is dark and (6, 0), at page x = 26,
    // is white.
    assertEquals((40, 10, 0, 255), (rect.getWidth, rect.getHeight, gray(rect, 0, 0), gray(rect, 6, 0)))
    // 100 x 100 squares on the 200 x 100 page. Top-left covers x 0..99, holding 4 + 9 = 13 dark
    // pixels. Centre covers x 50..149, holding 9 + 16 = 25. Top-right covers x 100..199, holding
    // 16.
    val expected = Map(CropSquareType.TOP_LEFT -> 13, CropSquareType.CENTER -> 25, CropSquareType.TOP_RIGHT -> 16)
    expected.foreach { case (t, dark) =>
      val sq = out(new ImageCropper().setCropSquareType(t.cropSquareType).transform(df), "cropped_image").head
      assertEquals((100, 100, dark), (sq.getWidth, sq.getHeight, darkPixels(sq)), t.toString)
    }
    // An unsupported numeric crop type is reported in the exception column rather than thrown.
    val bad = new ImageCropper().setCropSquareType(42).transform(df).head()
    assertTrue(bad.getAs[String]("exception").contains("unsupported crop type"))
  }

  @Test def splitAndDrawRegions(): Unit = {
    // The arguments run index, page, x, y, width, height. The second region also carries a score
    // and the label "table".
    val regions = Seq(Coordinate(0, 0, 10, 10, 40, 20), Coordinate(1, 0, 60, 30, 30, 30, 0.9f, "table", 0f))
    // Only the second region covers the filled square.
    val df = images(blank(100, 80)(_.fillRect(60, 30, 30, 30))).withColumn("region", typedLit(regions))

    // One output row per region, in region order.
    val split = new ImageSplitRegions().setOutputCol("part").transform(df).collect()
    val parts = split.map(r => Image(r.getAs[Row]("part")).getAsBufferedImage)
    assertEquals(Seq((40, 20, 255), (30, 30, 0)), parts.map(p => (p.getWidth, p.getHeight, gray(p, 5, 5))).toSeq)
    // The split row keeps its region, label included.
    assertEquals("table", Coordinate.fromRow(split(1).getAs[Row]("region")).label)

    // Filled drawing blackens the inside of the first region at (20, 15); (5, 5), outside every
    // region, stays white.
    val filled = out(new ImageDrawRegions().setFilledRect(true).transform(df), "image_with_regions").head
    assertEquals((0, 255), (gray(filled, 20, 15), gray(filled, 5, 5)))
    val outline = out(new ImageDrawRegions().setLineWidth(1).transform(df), "image_with_regions").head
    // An outline marks the left edge at x = 10 but leaves the inside at (20, 15) white.
    assertEquals((0, 255), (gray(outline, 10, 15), gray(outline, 20, 15)))
    // rotated regions are centred on x, y: the first one's right edge is at x = 30
    val rotated = out(new ImageDrawRegions().setLineWidth(1).setRotated(true).transform(df), "image_with_regions").head
    assertEquals((0, 255), (gray(rotated, 30, 15), gray(rotated, 20, 15)))
  }

  @Test def pipelineSavesAndLoads(): Unit = {
    // Stages are wired by column names, each reading an earlier stage's output. Raw bytes enter
    // through the first stage, and r is the regions column.
    val stages: Array[PipelineStage] = Array(
      new BinaryToImage().setImageType(BufferedImage.TYPE_3BYTE_BGR),
      new ImageScaler().setWidth(350).setOutputCol("scaled"),
      new ImageCropper().setInputCol("scaled").setCropRectangle(new java.awt.Rectangle(0, 0, 300, 80)),
      new ImageDrawRegions().setInputCol("cropped_image").setRectColor(Color.RED).setInputRegionsCol("r"),
      new ImageAdaptiveBinarizer().setInputCol("image_with_regions").setMethod(ThresholdingMethod.OTSU),
      new ImageBinarizer().setInputCol("binarized_image").setOutputCol("b2").setThreshold(100),
      new ImageSkewCorrector().setInputCol("b2").setAutomaticSkewCorrection(false).setRotationAngle(1),
      new ImageMorphologyOperation().setInputCol("corrected_image").setOutputCol("m").setKernelSize(2),
      new ImageErosion().setInputCol("m"), new ImageAdaptiveScaler().setInputCol("eroded_image").setOutputCol("s2"),
      new ImageNoiseScorer().setInputCol("s2").setByRegions(false),
      new ImageSplitRegions().setInputCol("s2").setInputRegionsCol("r").setExplodeCols(Array("r")).setOutputCol("p"))
    val input = binaryFiles("a.png" -> encode(textImage()))
      .withColumn("r", typedLit(Seq(Coordinate(0, 0, 1, 1, 20, 20))))
    val model = new Pipeline().setStages(stages).fit(input)
    val path = tempDir().resolve("pipeline").toString
    model.write.save(path)
    val loaded = PipelineModel.load(path)
    // Loading must keep every stage class in the same order.
    assertEquals(stages.map(_.getClass).toSeq, loaded.stages.map(_.getClass).toSeq)
    // Exception columns are dropped, and noise scores and split images must match between the
    // fitted and reloaded models.
    val (a, b) = (model.transform(input).drop("exception").head(), loaded.transform(input).drop("exception").head())
    assertEquals(a.getAs[Seq[Double]]("noisescores"), b.getAs[Seq[Double]]("noisescores"))
    assertEquals(Image(a.getAs[Row]("p")), Image(b.getAs[Row]("p")))
    // The fourth stage's rectangle colour must come back from disk as red.
    assertEquals(Color.RED, loaded.stages(3).asInstanceOf[ImageDrawRegions].getOrDefault(
      loaded.stages(3).asInstanceOf[ImageDrawRegions].rectColor))
  }

}
