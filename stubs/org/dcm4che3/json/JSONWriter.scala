// Stand-in for dcm4che (not served by any registry reached here), written from this project's
// callers: writes a data set as DICOM JSON ({"00100010": {"vr": "PN", "Value": [...]}}).
package org.dcm4che3.json

import java.util.Base64
import javax.json.stream.JsonGenerator

import org.dcm4che3.data.Attributes

class JSONWriter(gen: JsonGenerator) {

  def write(attrs: Attributes): Unit = { gen.writeStartObject(); writeElements(attrs); gen.writeEnd() }

  private def writeElements(attrs: Attributes): Unit = attrs.tags.foreach { tag =>
    val e = attrs.element(tag).get
    gen.writeStartObject(f"$tag%08X")
    gen.write("vr", e.vr.code)
    val values = Attributes.strings(e)
    e.vr.code match {
      case "SQ" if e.items.nonEmpty =>
        gen.writeStartArray("Value"); e.items.foreach(write); gen.writeEnd()
      case "PN" if values.nonEmpty =>
        gen.writeStartArray("Value")
        values.foreach(v => { gen.writeStartObject(); gen.write("Alphabetic", v); gen.writeEnd() })
        gen.writeEnd()
      case "IS" | "DS" | "US" | "SS" | "UL" | "SL" | "FL" | "FD" if values.nonEmpty =>
        gen.writeStartArray("Value"); values.foreach(v => gen.write(new java.math.BigDecimal(v))); gen.writeEnd()
      case _ if e.vr.isString && values.nonEmpty =>
        gen.writeStartArray("Value"); values.foreach(v => gen.write(v)); gen.writeEnd()
      case _ if !e.vr.isString && e.vr.numberSize == 0 && e.bytes.nonEmpty =>
        gen.write("InlineBinary", Base64.getEncoder.encodeToString(e.bytes))
      // AT elements land here and get no Value, while dcm4che writes their tags as hex strings.
      case _ =>
    }
    gen.writeEnd()
  }

}
