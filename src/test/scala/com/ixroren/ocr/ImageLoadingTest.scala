/*
 * Tests getting images into the image struct from binary files and from Base64 strings, refusal of
 * a non-binary content column, and the OcrContext implicits. Those implicits load images, store
 * them as files and render them as HTML. Good inputs are checked for size, page number and the
 * absence of an exception. Unreadable bytes must give a null image with a message rather than a
 * failure.
 */
package com.ixroren.ocr

import java.awt.image.BufferedImage
import java.nio.file.{Files, Paths}
import java.util.Base64

import com.ixroren.ocr.OcrContext.implicits._
import com.ixroren.ocr.TestSpark._
import com.ixroren.ocr.schema.Image
import com.ixroren.ocr.transformers.{Base64ToImage, BinaryToImage, ImageBinarizer}
import org.apache.spark.sql.Row
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ImageLoadingTest extends SparkTest {

  import spark.implicits._

  @Test def binaryToImageReadsEachFormatAndReportsBadBytes(): Unit = {
    val img = textImage(width = 300, height = 80)
    val df = binaryFiles("a.png" -> encode(img), "b.jpg" -> encode(img, "jpeg"),
      "c.tif" -> encode(img, "tiff"), "d.png" -> "not an image".getBytes)
    // Rows are keyed by the last five characters of their path, which are the short file names
    // above.
    val rows = new BinaryToImage().transform(df).collect().map(r => r.getAs[String]("path").takeRight(5) -> r).toMap

    Seq("a.png", "b.jpg", "c.tif").foreach { name =>
      val image = Image(rows(name).getAs[Row]("image"))
      // Each single-page file reports page number 0.
      assertEquals((300, 80, 0), (image.width, image.height, rows(name).getAs[Int]("pagenum")), name)
      assertNull(rows(name).getAs[String]("exception"))
      assertEquals(0, image.getAsBufferedImage.getRaster.getSample(0, 0, 0) & 0xFF, 255)
    }
    // The text bytes cannot be decoded, so the image is null and the reason sits in the exception
    // column.
    assertNull(rows("d.png").getAs[Row]("image"))
    assertTrue(rows("d.png").getAs[String]("exception").contains("Can't open file as image."))

    // 16-bit grey samples come back as they were read
    val deep = new BufferedImage(4, 1, BufferedImage.TYPE_USHORT_GRAY)
    // Samples above 255 check that the full 16-bit range is kept.
    deep.getRaster.setPixels(0, 0, 4, 1, Array(0, 300, 40000, 65535))
    // Asking for USHORT_GRAY keeps the 16-bit raster instead of converting to 8 bits.
    val row = new BinaryToImage().setImageType(BufferedImage.TYPE_USHORT_GRAY).transform(binaryFiles("g.png" -> encode(deep))).head()
    assertEquals(pixels(deep), pixels(Image(row.getAs[Row]("image")).getAsBufferedImage))
  }

  @Test def base64ToImage(): Unit = {
    val payload = Base64.getEncoder.encodeToString(encode(textImage(width = 200, height = 50)))
    // The Base64 text is read from column b64, and the row's path becomes the image origin.
    val row = new Base64ToImage().setInputCol("b64").transform(Seq(("x.png", payload)).toDF("path", "b64")).head()
    assertEquals(200, Image(row.getAs[Row]("image")).width)
    assertEquals("x.png", Image(row.getAs[Row]("image")).origin)
  }

  @Test def wrongInputTypeIsRefused(): Unit = {
    // A string content column is refused with an IllegalArgumentException whose message names the
    // column.
    val e = assertThrows(classOf[IllegalArgumentException],
      () => new BinaryToImage().transform(Seq(("x", "text")).toDF("path", "content")))
    assertTrue(e.getMessage.contains("content"))
  }

  @Test def ocrContextImplicits(): Unit = {
    // The implicit session is in scope for the OcrContext implicit methods used below.
    implicit val session = spark
    val df = binaryFiles("a.png" -> encode(textImage(width = 120, height = 40))).asImage("image")
    assertEquals(120, Image(df.head().getAs[Row]("image")).width)

    // asImage leaves no exception column; the image stages add one.
    val binarized = new ImageBinarizer().transform(df)
    // storeImage writes each image to a file and returns the paths; the first must read back 120
    // pixels wide.
    val stored = binarized.storeImage("binarized_image").collect()
    assertEquals(120, javax.imageio.ImageIO.read(Paths.get(stored.head).toFile).getWidth)

    var html = ""
    // showImage passes its HTML to the callback, which keeps it in html.
    df.showImage("image")(html = _)
    // The file name is taken from after /files/tmp/ up to the quote. get throws if no such link
    // was rendered.
    val file = "/files/tmp/([^']+)'".r.findFirstMatchIn(html).get.group(1)
    assertTrue(html.contains("<b>Width:</b> 120 px") && html.contains("Greyscale"))
    // The linked image must also exist under /dbfs/FileStore/tmp.
    assertTrue(Files.exists(Paths.get("/dbfs/FileStore/tmp", file)))
  }

}
