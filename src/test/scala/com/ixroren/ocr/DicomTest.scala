/*
 * Tests DICOM reading and writing against a DICOM file built byte by byte. DicomToImage must
 * window 16-bit samples to 8-bit grey, return the metadata as DICOM JSON, report non-DICOM input
 * in its row and de-identify on request. ImageToDicom must keep image pixels exactly and carry
 * metadata across. Images that share a path become one multi-frame file. Both stages must keep
 * their params through a pipeline save and load.
 */
package com.ixroren.ocr

import java.io.ByteArrayOutputStream
import java.nio.{ByteBuffer, ByteOrder}

import com.ixroren.ocr.TestSpark._
import com.ixroren.ocr.schema.Image
import com.ixroren.ocr.transformers.{BinaryToImage, DicomToImage, ImageToDicom}
import org.apache.spark.ml.Pipeline
import org.apache.spark.sql.functions.lit
import org.apache.spark.sql.{DataFrame, Row}
import org.json4s.jackson.JsonMethods.parse
import org.json4s.{DefaultFormats, JValue}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DicomTest extends SparkTest {

  /**
   * json4s extract and extractOpt below need these formats in implicit scope.
   */
  implicit val formats: DefaultFormats.type = DefaultFormats

  /** Explicit VR little endian, written by hand: preamble, file meta, patient, 16-bit 4 x 2 pixels. */
  val handMade: Array[Byte] = {
    // Elements are appended in ascending tag order, as the DICOM file layout requires.
    val out = new ByteArrayOutputStream()
    def element(group: Int, elem: Int, vr: String, value: Array[Byte]): Unit = {
      // OB and OW use the explicit VR long form: two reserved zero bytes, then a 4-byte length.
      // Other VRs use a 2-byte length.
      val long = Set("OB", "OW")(vr)
      val b = ByteBuffer.allocate(12 + value.length).order(ByteOrder.LITTLE_ENDIAN)
      b.putShort(group.toShort).putShort(elem.toShort).put(vr.getBytes)
      if (long) b.putShort(0.toShort).putInt(value.length) else b.putShort(value.length.toShort)
      // Only the header bytes up to position are copied from the buffer; the value bytes are
      // written right after them.
      out.write(b.array(), 0, b.position()); out.write(value)
    }
    // DICOM values must have even length, so odd text gets a trailing space, e.g. "ID-123" stays 6
    // bytes and "Doe^John" stays 8.
    def text(s: String) = (if (s.length % 2 == 1) s + " " else s).getBytes
    def us(v: Int) = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(v.toShort).array()
    // A 128-byte zero preamble followed by the "DICM" marker, which readers check before the file
    // meta group.
    out.write(new Array[Byte](128)); out.write("DICM".getBytes)
    // UIDs are padded with one NUL instead of a space; "1.2.840.10008.1.2.1" is 19 characters, so
    // it becomes 20.
    element(2, 0x10, "UI", "1.2.840.10008.1.2.1".getBytes :+ 0.toByte)
    element(8, 0x18, "UI", "1.2.3.4".getBytes :+ 0.toByte)
    element(0x10, 0x10, "PN", text("Doe^John"))
    element(0x10, 0x20, "LO", text("ID-123"))
    element(0x10, 0x30, "DA", text("19700101"))
    element(0x20, 0x0D, "UI", "1.2.3.5".getBytes :+ 0.toByte)
    // Image pixel group: one sample per pixel, 2 rows by 4 columns, 16 bits allocated and stored,
    // high bit 15, unsigned.
    Seq((2, 1), (0x10, 2), (0x11, 4), (0x100, 16), (0x101, 16), (0x102, 15), (0x103, 0)).foreach { case (e, v) => element(0x28, e, "US", us(v)) }
    element(0x28, 4, "CS", text("MONOCHROME2"))
    // Window centre 1000 and width 2000, which DicomToImage applies when it maps samples to grey
    // levels.
    element(0x28, 0x1050, "DS", text("1000")); element(0x28, 0x1051, "DS", text("2000"))
    // Eight little-endian samples in row order: row 0 holds 0, 500, 1000, 1500 and row 1 holds
    // 2000, 0, 0, 0.
    element(0x7FE0, 0x10, "OW", Seq(0, 500, 1000, 1500, 2000, 0, 0, 0).flatMap(us).toArray)
    out.toByteArray
  }

  /**
   * Parses a metadata column, which holds DICOM JSON text, into a json4s tree.
   */
  def json(r: Row, col: String = "metadata"): JValue = parse(r.getAs[String](col))

  /**
   * In DICOM JSON a person name sits under Value as an object with an Alphabetic key; extractOpt
   * yields None when the element is gone.
   */
  def patientName(j: JValue): Option[String] = (j \ "00100010" \ "Value" \\ "Alphabetic").extractOpt[String]

  @Test def dicomToImageReadsFramesAndMetadata(): Unit = {
    // orderBy path makes row 0 the valid file and row 1 the non-DICOM one, whose row is kept with
    // an error instead of failing the job.
    val rows = new DicomToImage().transform(binaryFiles("a.dcm" -> handMade, "b.dcm" -> "not dicom".getBytes)).orderBy("path").collect()
    val img = Image(rows(0).getAs[Row]("image")).getAsBufferedImage
    // window 1000 +- 1000 maps 0, 500, 1000, 1500, 2000 to 0, 64, 128, 191, 255
    assertEquals(Seq(0, 64, 128, 191, 255), (0 until 5).map(i => img.getRaster.getSample(i % 4, i / 4, 0)))
    assertEquals(Some("Doe^John"), patientName(json(rows(0))))
    assertEquals(List("1.2.840.10008.1.2.1"), (json(rows(0)) \ "00020010" \ "Value").extract[List[String]])
    assertNull(rows(1).getAs[Row]("image"))
    assertTrue(rows(1).getAs[String]("exception").contains("Not a DICOM file"), rows(1).getAs[String]("exception"))

    // Same file with de-identification on and metadata written to a column named meta instead of
    // metadata.
    val deid = json(new DicomToImage().setDeIdentifyMetadata(true).setMetadataCol("meta").transform(binaryFiles("a.dcm" -> handMade)).head(), "meta")
    // After de-identification the name is gone, the patient ID has an empty Value and element
    // 00120062 reads YES.
    assertEquals((None, Nil, List("YES")), (patientName(deid), (deid \ "00100020" \ "Value").extract[List[String]],
      (deid \ "00120062" \ "Value").extract[List[String]]))
    val uid = (deid \ "0020000D" \ "Value").extract[List[String]].head
    // The study UID is replaced by a new one under the 2.25 root, not copied from the input.
    assertTrue(uid.startsWith("2.25.") && uid != "1.2.3.5")
  }

  /**
   * Covers three paths: a PNG to DICOM and back, metadata carried from a read DICOM file into a
   * written one, and two images of one path written as one two-frame file.
   */
  @Test def imageToDicomRoundTrip(): Unit = {
    val original = textImage("DICOM", 200, 60)
    // ImageToDicom reads a metadata column; a null string there makes it write the image without
    // input metadata.
    val images = new BinaryToImage().transform(binaryFiles("scan.png" -> encode(original))).withColumn("metadata", lit(null).cast("string"))
    val toDicom = new ImageToDicom().transform(images)
    // transformSchema must predict the real output schema, or a pipeline built on it would fail.
    assertEquals(new ImageToDicom().transformSchema(images.schema), toDicom.schema)
    val dicom = toDicom.head().getAs[Array[Byte]]("dicom")
    val back = new DicomToImage().transform(binaryFiles("scan.dcm" -> dicom)).head()
    val img = Image(back.getAs[Row]("image")).getAsBufferedImage
    assertEquals((200, 60), (img.getWidth, img.getHeight))
    // The pixels must match exactly after writing and reading back.
    assertEquals(pixels(original), pixels(img))
    assertTrue((json(back) \ "00020003" \ "Value").extract[List[String]].head.startsWith("2.25."))

    // the metadata read from a file goes with its image into the new file
    val read = new DicomToImage().transform(binaryFiles("a.dcm" -> handMade))
    // Reads the hand-made file, writes it back out with ImageToDicom and reads the result again.
    val again = new DicomToImage().transform(binaryFiles("a2.dcm" -> new ImageToDicom().transform(read).head().getAs[Array[Byte]]("dicom"))).head()
    assertEquals(Some("Doe^John"), patientName(json(again)))
    // Column 2 of row 0 held 1000, windowed to 128 on the first read; the same value after the
    // round trip shows the frame was stored unchanged.
    assertEquals(128, Image(again.getAs[Row]("image")).getAsBufferedImage.getRaster.getSample(2, 0, 0))

    // the images of one path make one file of several frames, which share one de-identified metadata
    val second = textImage("TWO", 200, 60)
    // Both rows are given the path "scan", so ImageToDicom writes them as one file and only its
    // first row is needed.
    val two = new BinaryToImage().transform(binaryFiles("p1.png" -> encode(original), "p2.png" -> encode(second)))
      .withColumn("path", lit("scan")).withColumn("metadata", lit(null).cast("string"))
    val frames = new DicomToImage().setDeIdentifyMetadata(true)
      .transform(binaryFiles("multi.dcm" -> new ImageToDicom().transform(two).head().getAs[Array[Byte]]("dicom"))).collect()
    // Compared as sets, because the test does not fix the order of the frames.
    assertEquals(Set(pixels(original), pixels(second)), frames.map(r => pixels(Image(r.getAs[Row]("image")).getAsBufferedImage)).toSet)
    // One distinct metadata string shows the frames share one de-identified metadata instead of
    // each getting new UIDs.
    assertEquals(1, frames.map(_.getAs[String]("metadata")).distinct.length)
  }

  @Test def stagesSaveAndLoad(): Unit = {
    val dir = tempDir().resolve("dicom").toString
    new Pipeline().setStages(Array(new DicomToImage().setDeIdentifyMetadata(true).setMetadataCol("m"),
      new ImageToDicom().setInputMetadata("m"))).write.save(dir)
    // The pattern throws MatchError if the reloaded stages differ in count, order or class.
    val Array(a: DicomToImage, b: ImageToDicom) = Pipeline.load(dir).getStages
    assertEquals((true, "m", "m"), (a.getOrDefault(a.deIdentifyMetadata), a.getOrDefault(a.metadataCol), b.getOrDefault(b.inputMetadata)))
  }

}
