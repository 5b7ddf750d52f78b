// Stand-in for dcm4che (not served by any registry reached here), written from this project's
// callers: a DICOM data set kept in tag order, each value as its little-endian encoding (or, for
// sequences, as nested data sets).
package org.dcm4che3.data

import java.nio.{ByteBuffer, ByteOrder}
import java.nio.charset.StandardCharsets.ISO_8859_1

import org.dcm4che3.io.DicomOutputStream

import scala.collection.mutable

case class Element(vr: VR, bytes: Array[Byte], items: Seq[Attributes] = Nil)

class Attributes {

  private val elements = mutable.TreeMap.empty[Long, (Int, Element)]

  private def key(tag: Int): Long = tag & 0xFFFFFFFFL

  def tags: Seq[Int] = elements.values.map(_._1).toSeq

  def element(tag: Int): Option[Element] = elements.get(key(tag)).map(_._2)

  def contains(tag: Int): Boolean = elements.contains(key(tag))

  def set(tag: Int, element: Element): Unit = elements(key(tag)) = (tag, element)

  def addAll(other: Attributes): Boolean = {
    if (other != null) other.elements.foreach { case (k, v) => elements(k) = v }
    true
  }

  def remove(tag: Int): Boolean = elements.remove(key(tag)).isDefined

  def setString(tag: Int, vr: VR, value: String): Unit = set(tag, Element(vr, Attributes.pad(value.getBytes(ISO_8859_1), vr)))

  def setInt(tag: Int, vr: VR, values: Int*): Unit =
    if (vr.numberSize == 0) setString(tag, vr, values.mkString("\\"))
    else {
      val buf = ByteBuffer.allocate(values.size * vr.numberSize).order(ByteOrder.LITTLE_ENDIAN)
      values.foreach(v => if (vr.numberSize == 2) buf.putShort(v.toShort) else buf.putInt(v))
      set(tag, Element(vr, buf.array()))
    }

  def setBytes(tag: Int, vr: VR, value: Array[Byte]): Unit = set(tag, Element(vr, value))

  def getBytes(tag: Int): Array[Byte] = element(tag).map(_.bytes).orNull

  def getStrings(tag: Int): Array[String] = element(tag).map(Attributes.strings).orNull

  def getString(tag: Int): String = Option(getStrings(tag)).flatMap(_.headOption).orNull

  def getInt(tag: Int, default: Int): Int = Option(getString(tag)).filter(_.nonEmpty).map(_.trim.toDouble.toInt).getOrElse(default)

  def writeTo(dos: DicomOutputStream): Unit = elements.values.foreach { case (tag, e) => dos.writeElement(tag, e) }

  /** The file meta information (group 0002) for this data set in the given transfer syntax. */
  def createFileMetaInformation(transferSyntaxUID: String): Attributes = {
    val fmi = new Attributes
    fmi.setBytes(Tag.FileMetaInformationVersion, VR.OB, Array[Byte](0, 1))
    Option(getString(Tag.SOPClassUID)).foreach(fmi.setString(Tag.MediaStorageSOPClassUID, VR.UI, _))
    Option(getString(Tag.SOPInstanceUID)).foreach(fmi.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, _))
    fmi.setString(Tag.TransferSyntaxUID, VR.UI, transferSyntaxUID)
    fmi.setString(Tag.ImplementationClassUID, VR.UI, "2.25.1")
    fmi
  }

}

object Attributes {

  /** Values have an even length: strings are padded with a space (UIs with a zero byte). */
  def pad(bytes: Array[Byte], vr: VR): Array[Byte] =
    if (bytes.length % 2 == 0) bytes else bytes :+ (if (vr.isString && vr.code != "UI") ' '.toByte else 0.toByte)

  /** The values of an element as text: strings split on '\', numbers decoded. */
  def strings(e: Element): Array[String] = {
    val buf = ByteBuffer.wrap(e.bytes).order(ByteOrder.LITTLE_ENDIAN)
    e.vr.code match {
      case _ if e.vr.isString => new String(e.bytes, ISO_8859_1).replace("\u0000", "").trim match {
        case "" => Array.empty
        case s => s.split("\\\\", -1).map(_.trim)
      }
      case "US" => Array.fill(e.bytes.length / 2)((buf.getShort & 0xFFFF).toString)
      case "SS" => Array.fill(e.bytes.length / 2)(buf.getShort.toString)
      case "UL" => Array.fill(e.bytes.length / 4)((buf.getInt & 0xFFFFFFFFL).toString)
      case "SL" => Array.fill(e.bytes.length / 4)(buf.getInt.toString)
      case "FL" => Array.fill(e.bytes.length / 4)(buf.getFloat.toString)
      case "FD" => Array.fill(e.bytes.length / 8)(buf.getDouble.toString)
      case _ => Array.empty
    }
  }

}
