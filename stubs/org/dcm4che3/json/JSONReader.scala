// Stand-in for dcm4che (not served by any registry reached here), written from this project's
// callers: reads DICOM JSON back into a data set and its file meta information (group 0002).
package org.dcm4che3.json

import java.util.Base64
import javax.json.{JsonNumber, JsonObject, JsonString}
import javax.json.stream.JsonParser

import org.dcm4che3.data.{Attributes, Element, VR}

import scala.collection.JavaConverters._

class JSONReader(parser: JsonParser) {

  private val fmi = new Attributes

  def getFileMetaInformation: Attributes = fmi

  def readDataset(attrs: Attributes): Attributes = {
    parser.next()
    val all = JSONReader.toAttributes(parser.getObject)
    val data = Option(attrs).getOrElse(new Attributes)
    all.tags.foreach(t => (if (t >>> 16 == 2) fmi else data).set(t, all.element(t).get))
    data
  }

}

object JSONReader {

  private def toAttributes(json: JsonObject): Attributes = {
    val attrs = new Attributes
    json.asScala.foreach { case (key, value) =>
      val tag = java.lang.Long.parseLong(key, 16).toInt
      val obj = value.asJsonObject()
      val vr = VR.valueOf(obj.getString("vr"))
      val values = Option(obj.getJsonArray("Value")).map(_.asScala.toSeq).getOrElse(Nil)
      if (vr.code == "SQ") attrs.set(tag, Element(vr, Array.emptyByteArray, values.map(v => toAttributes(v.asJsonObject()))))
      else if (obj.containsKey("InlineBinary")) attrs.setBytes(tag, vr, Base64.getDecoder.decode(obj.getString("InlineBinary")))
      else {
        val texts = values.map {
          case s: JsonString => s.getString
          case n: JsonNumber => if (n.isIntegral) n.bigIntegerValue().toString else n.toString
          // Only the Alphabetic group of a person name is kept here, while dcm4che's reader also
          // reads the Ideographic and Phonetic groups.
          case o => o.asJsonObject().getString("Alphabetic", "")
        }
        if (vr.numberSize > 0 && !Set("FL", "FD")(vr.code)) attrs.setInt(tag, vr, texts.map(_.toInt): _*)
        else if (vr.numberSize > 0) {
          val buf = java.nio.ByteBuffer.allocate(texts.size * vr.numberSize).order(java.nio.ByteOrder.LITTLE_ENDIAN)
          texts.foreach(t => if (vr.code == "FL") buf.putFloat(t.toFloat) else buf.putDouble(t.toDouble))
          attrs.setBytes(tag, vr, buf.array())
        } else attrs.setString(tag, vr, texts.mkString("\\"))
      }
    }
    attrs
  }

}
