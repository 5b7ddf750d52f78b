// Stand-in for dcm4che (not served by any registry reached here), written from this project's
// callers: DICOM value representations, with how each is encoded.
package org.dcm4che3.data

final class VR private (val code: String) {
  /** Explicit VR elements of these kinds have a 4-byte length after two reserved bytes. */
  def longLength: Boolean = Set("OB", "OD", "OF", "OL", "OV", "OW", "SQ", "UC", "UN", "UR", "UT", "SV", "UV")(code)
  def isString: Boolean = Set("AE", "AS", "CS", "DA", "DS", "DT", "IS", "LO", "LT", "PN", "SH", "ST", "TM", "UC", "UI",
    "UR", "UT")(code)
  /** Byte width of binary numbers, 0 for other kinds. */
  def numberSize: Int = code match {
    case "US" | "SS" => 2
    case "UL" | "SL" | "FL" | "AT" => 4
    case "FD" => 8
    case _ => 0
  }
  override def toString: String = code
}

object VR {
  private val all = "AE AS AT CS DA DS DT FL FD IS LO LT OB OD OF OL OV OW PN SH SL SQ SS ST SV TM UC UI UL UN UR US UT UV"
    .split(" ").map(c => c -> new VR(c)).toMap
  def valueOf(code: String): VR = all.getOrElse(code, throw new IllegalArgumentException(s"Unknown VR: $code"))
  val CS: VR = all("CS"); val IS: VR = all("IS"); val OB: VR = all("OB"); val OW: VR = all("OW"); val UI: VR = all("UI")
  val US: VR = all("US")
}
