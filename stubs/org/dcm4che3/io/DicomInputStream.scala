// Stand-in for dcm4che (not served by any registry reached here), written for the stand-in's own
// reader: parses explicit VR little endian DICOM, with or without the 128-byte preamble.
package org.dcm4che3.io

import java.nio.{ByteBuffer, ByteOrder}
import java.nio.charset.StandardCharsets.US_ASCII

import org.dcm4che3.data.{Attributes, Element, Tag, VR}

/**
 * Only explicit VR little endian is parsed here, and only from a byte array, while dcm4che's
 * DicomInputStream is an InputStream that also reads implicit VR and big endian data.
 */
object DicomInputStream {

  /** True when the bytes start like DICOM: "DICM" after a preamble, or a group 0002 element. */
  def looksLikeDicom(head: Array[Byte]): Boolean =
    (head.length >= 132 && new String(head, 128, 4, US_ASCII) == "DICM") ||
      (head.length >= 6 && head(0) == 2 && head(1) == 0 && head(4).toChar.isUpper && head(5).toChar.isUpper)

  /** Returns the file meta information and the data set. */
  def read(bytes: Array[Byte]): (Attributes, Attributes) = {
    require(looksLikeDicom(bytes.take(132)), "Not a DICOM file.")
    val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    if (bytes.length >= 132 && new String(bytes, 128, 4, US_ASCII) == "DICM") buf.position(132)
    val all = readItems(buf, end = bytes.length)
    val (fmi, data) = (new Attributes, new Attributes)
    all.tags.foreach(t => (if (t >>> 16 == 2) fmi else data).set(t, all.element(t).get))
    val ts = Option(fmi.getString(Tag.TransferSyntaxUID)).getOrElse(DicomOutputStream.ExplicitVRLittleEndian)
    require(ts == DicomOutputStream.ExplicitVRLittleEndian, s"Unsupported transfer syntax: $ts")
    (fmi, data)
  }

  private def readItems(buf: ByteBuffer, end: Int): Attributes = {
    val attrs = new Attributes
    var done = false
    while (!done && buf.position() < end) {
      val tag = (buf.getShort & 0xFFFF) << 16 | (buf.getShort & 0xFFFF)
      if (tag == Tag.ItemDelimitationItem) { buf.getInt; done = true }
      else {
        val vr = VR.valueOf(new String(Array(buf.get, buf.get), US_ASCII))
        val length = if (vr.longLength) { buf.getShort; buf.getInt } else buf.getShort & 0xFFFF
        if (vr.code == "SQ") attrs.set(tag, Element(vr, Array.emptyByteArray, readSequence(buf, length)))
        else {
          // Encapsulated pixel data is rejected here, while dcm4che reads it as fragments.
          require(length >= 0, s"Encapsulated (compressed) data is not supported: ${Integer.toHexString(tag)}")
          val value = new Array[Byte](length)
          buf.get(value)
          attrs.set(tag, Element(vr, value))
        }
      }
    }
    attrs
  }

  private def readSequence(buf: ByteBuffer, length: Int): Seq[Attributes] = {
    val end = if (length == -1) Int.MaxValue else buf.position() + length
    var items = Vector.empty[Attributes]
    var done = false
    while (!done && buf.position() < end) {
      val tag = (buf.getShort & 0xFFFF) << 16 | (buf.getShort & 0xFFFF)
      val itemLength = buf.getInt
      if (tag == Tag.SequenceDelimitationItem) done = true
      else items :+= readItems(buf, if (itemLength == -1) buf.limit() else buf.position() + itemLength)
    }
    items
  }

}
