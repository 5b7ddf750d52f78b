package com.ixroren.ocr

import java.awt.image.BufferedImage
import java.awt.{Color, Font}
import java.io.ByteArrayOutputStream
import java.nio.file.{Files, Path}
import javax.imageio.ImageIO

import com.ixroren.license.{LicenseMetadata, LicenseValidator}
import org.apache.spark.sql.{DataFrame, SparkSession}
import pdi.jwt.JwtClaim

/** The tests' shared local session, the licence helper and small input makers. */
object TestSpark {

  lazy val spark: SparkSession = {
    val session = SparkSession.builder().master("local[2]").appName("tests")
      .config("spark.sql.legacy.allowUntypedScalaUDF", "true")
      .config("spark.ui.enabled", "false")
      .config("spark.sql.shuffle.partitions", "2")
      .getOrCreate()
    grantLicense()
    session
  }

  /** Tests begin behind the licence check: this sets the validator's cached licence to the given
   * claim ("{}": every scope, no platform restriction). No key is made or signed. */
  def grantLicense(claim: String = "{}"): Unit =
    setLicense(Some((JwtClaim(claim), LicenseMetadata("system_property", "test", "[test]", Long.MaxValue))))

  /** Drops the cached licence: the validator looks for a licence key again. */
  def setLicense(license: Option[(JwtClaim, LicenseMetadata)]): Unit = {
    def set(name: String, value: AnyRef): Unit = {
      val field = LicenseValidator.getClass.getDeclaredField(name)
      field.setAccessible(true)
      field.set(LicenseValidator, value)
    }
    set("license", license)
    set("scopes", None)
    set("supportedPlatform", None)
  }

  def tempDir(): Path = Files.createTempDirectory("ocr-test")

  /** A model folder of the test resources (see models/make_models.py and MakeTfModels). */
  def model(name: String): String = getClass.getResource(s"/models/$name").getPath

  /** Black text on white. */
  def textImage(text: String = "Hello world", width: Int = 700, height: Int = 160,
                imageType: Int = BufferedImage.TYPE_BYTE_GRAY, fontSize: Int = 64): BufferedImage = {
    val img = new BufferedImage(width, height, imageType)
    val g = img.createGraphics()
    g.setColor(Color.WHITE)
    g.fillRect(0, 0, width, height)
    g.setColor(Color.BLACK)
    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, fontSize))
    g.drawString(text, 20, height / 2 + fontSize / 3)
    g.dispose()
    img
  }

  def pixels(img: BufferedImage): Seq[Int] = img.getRaster.getPixels(0, 0, img.getWidth, img.getHeight, null: Array[Int]).toSeq

  def encode(img: BufferedImage, format: String = "png"): Array[Byte] = {
    val out = new ByteArrayOutputStream()
    require(ImageIO.write(img, format, out), format)
    out.toByteArray
  }

  /** Writes the files into a new folder and reads them back as a user does. */
  def binaryFiles(files: (String, Array[Byte])*): DataFrame = {
    val dir = tempDir()
    files.foreach { case (name, bytes) => Files.write(dir.resolve(name), bytes) }
    spark.read.format("binaryFile").load(dir.toString)
  }

}

/** Test classes extend this, so the session and the licence are set before a stage is built. */
abstract class SparkTest {
  val spark: SparkSession = TestSpark.spark
}
