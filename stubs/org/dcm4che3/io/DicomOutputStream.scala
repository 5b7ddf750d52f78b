// Stand-in for dcm4che (not served by any registry reached here), written from this project's
// callers: writes data sets in explicit VR little endian, with no preamble.
package org.dcm4che3.io

import java.io.{FilterOutputStream, OutputStream}
import java.nio.{ByteBuffer, ByteOrder}

import org.dcm4che3.data.{Attributes, Element, Tag}

class DicomOutputStream(out: OutputStream, transferSyntaxUID: String) extends FilterOutputStream(out) {

  // Any other transfer syntax fails here, while dcm4che's DicomOutputStream also writes implicit
  // VR and big endian.
  require(transferSyntaxUID == DicomOutputStream.ExplicitVRLittleEndian, s"Unsupported transfer syntax: $transferSyntaxUID")

  private def header(tag: Int, vr: Option[String], length: Int, long: Boolean): Unit = {
    val buf = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
    buf.putShort((tag >>> 16).toShort).putShort(tag.toShort)
    vr.foreach(code => buf.put(code.getBytes("US-ASCII")))
    if (long) { if (vr.isDefined) buf.putShort(0.toShort); buf.putInt(length) } else buf.putShort(length.toShort)
    out.write(buf.array(), 0, buf.position())
  }

  def writeElement(tag: Int, e: Element): Unit =
    if (e.vr.code == "SQ") {
      header(tag, Some("SQ"), -1, long = true)
      e.items.foreach { item =>
        header(Tag.Item, None, -1, long = true)
        item.writeTo(this)
        header(Tag.ItemDelimitationItem, None, 0, long = true)
      }
      header(Tag.SequenceDelimitationItem, None, 0, long = true)
    } else {
      val bytes = Attributes.pad(e.bytes, e.vr)
      header(tag, Some(e.vr.code), bytes.length, e.vr.longLength)
      out.write(bytes)
    }

}

object DicomOutputStream {
  val ExplicitVRLittleEndian = "1.2.840.10008.1.2.1"
}
