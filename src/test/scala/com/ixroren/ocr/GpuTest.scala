/*
 * Tests GPUImageTransformer's erode, dilate, scale and threshold steps on a small synthetic grey
 * page, along with device choice, persistence and the OpenCV display helper. page is built once
 * per instance. run sets the grey image type, transforms the page, fails on any exception message
 * and returns the transformed image. dark reads band 0 below 128. Each test chains add*Transform
 * calls and checks pixels at coordinates chosen from the page layout.
 */
package com.ixroren.ocr

import java.awt.Color
import java.awt.image.BufferedImage

import com.ixroren.ocr.TestSpark._
import com.ixroren.ocr.schema.Image
import com.ixroren.ocr.transformers.{BinaryToImage, GPUImageTransformer, ImageGPUTransformer, OpenCVUtils}
import org.apache.spark.ml.{Pipeline, PipelineModel}
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.sql.{DataFrame, Row}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The GPU transforms through CLIJ2 on OpenCL, here on the CPU (pocl). */
class GpuTest extends SparkTest {

  /** A 10 x 10 black square on white, and a grey gradient strip below it. */
  val page: DataFrame = new BinaryToImage().transform(binaryFiles("a.png" -> encode {
    // The page is 100 x 60. The square covers x 40..49 and y 10..19. Rows 40..59 are overwritten
    // with the gradient.
    val img = new BufferedImage(100, 60, BufferedImage.TYPE_BYTE_GRAY)
    val g = img.createGraphics(); g.setColor(Color.WHITE); g.fillRect(0, 0, 100, 60)
    g.setColor(Color.BLACK); g.fillRect(40, 10, 10, 10); g.dispose()
    // Integer division gives x = 0 → 0, x = 50 → 128 and x = 99 → 255, so columns left of 50 read
    // as dark.
    for (x <- 0 until 100; y <- 40 until 60) img.getRaster.setSample(x, y, 0, x * 255 / 99)
    img
  }))

  def run(t: GPUImageTransformer): BufferedImage = {
    val row = t.setImageType(BufferedImage.TYPE_BYTE_GRAY).transform(page).head()
    // A null or empty exception both count as success. The filter turns an empty string into null,
    // so only a real message fails the assertion.
    assertNull(Option(row.getAs[String]("exception")).filter(_.nonEmpty).orNull)
    Image(row.getAs[Row]("transformed_image")).getAsBufferedImage
  }

  def dark(img: BufferedImage, x: Int, y: Int): Boolean = img.getRaster.getSample(x, y, 0) < 128

  @Test def erodeAndDilate(): Unit = {
    // minimum over a 2-pixel box grows the black square, maximum shrinks it
    val eroded = run(new GPUImageTransformer().addErodeTransform(2, 2))
    assertEquals((true, true, false), (dark(eroded, 38, 15), dark(eroded, 45, 15), dark(eroded, 36, 15)))
    val dilated = run(new GPUImageTransformer().addDilateTransform(2, 2))
    assertEquals((false, true), (dark(dilated, 41, 15), dark(dilated, 45, 15)))
  }

  @Test def scaleAndThresholds(): Unit = {
    // Doubling moves the square to x 80..99 and y 20..39, so (90, 30) lies inside it.
    val scaled = run(new GPUImageTransformer().addScalingTransform(2))
    assertEquals((200, 120, true), (scaled.getWidth, scaled.getHeight, dark(scaled, 90, 30)))
    Seq(new GPUImageTransformer().addOtsuTransform(), new GPUImageTransformer().addHuangTransform()).foreach { t =>
      val binary = run(t)
      val values = (for (x <- 0 until 100; y <- 0 until 60) yield binary.getRaster.getSample(x, y, 0)).toSet
      assertEquals(Set(0, 255), values)
      // x = 5 reads 12 and x = 95 reads 244, far enough apart that any single cut leaves them on
      // opposite sides.
      assertNotEquals(dark(binary, 5, 50), dark(binary, 95, 50)) // the gradient is cut in two
    }
    // Halving 100 x 60 gives 50 x 30, and the later dilate and threshold steps keep that size.
    val chained = run(new GPUImageTransformer().addScalingTransform(0.5).addDilateTransform(1, 1).addOtsuTransform())
    assertEquals((50, 30), (chained.getWidth, chained.getHeight))
  }

  @Test def deviceChoiceAndSaveLoad(): Unit = {
    val name = net.haesleinhuepf.clij2.CLIJ2.getInstance().getGPUName
    val stage = new GPUImageTransformer().setGPUName(name).addScalingTransform(0.5).addErodeTransform(1, 1)
    // This output is the reference that every copied or reloaded stage must reproduce exactly.
    val before = pixels(run(stage))
    // the steps go with copy, save and load, alone and in a pipeline model
    val path = tempDir().resolve("gpu").toString
    stage.write.save(path)
    new Pipeline().setStages(Array(stage)).fit(page).write.save(path + "-model")
    // Four routes are compared: copy, load through GPUImageTransformer, load through
    // ImageGPUTransformer, and the stage taken back out of a reloaded pipeline model.
    Seq(stage.copy(ParamMap.empty), GPUImageTransformer.load(path), ImageGPUTransformer.load(path),
      PipelineModel.load(path + "-model").stages.head.asInstanceOf[GPUImageTransformer])
      .foreach(loaded => assertEquals(before, pixels(run(loaded))))

    // a device name that matches none leaves later runs on the default name working
    new GPUImageTransformer().setGPUName("no such device").addOtsuTransform().transform(page).collect()
    // 100 × 0.5 = 50.
    assertEquals(50, run(new GPUImageTransformer().addScalingTransform(0.5)).getWidth)
  }

  @Test def displayHelperOpensAWindow(): Unit = {
    // A 40-row, 60-column, single-channel 8-bit matrix.
    val mat = new org.bytedeco.opencv.opencv_core.Mat(40, 60, org.bytedeco.opencv.global.opencv_core.CV_8UC1)
    OpenCVUtils.display(mat, "shown", 100L)
    // The helper must leave a visible frame titled with the given name, so this test needs a
    // display.
    assertTrue(java.awt.Frame.getFrames.exists(f => f.isVisible && f.getTitle == "shown"))
  }

}
