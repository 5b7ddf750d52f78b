/*
 * Stores a java.awt.Color param as the decimal string of its packed ARGB int, and decodes it with
 * the alpha flag set so transparency survives a save and load.
 */
package com.ixroren.ocr.transformers.param

import java.awt.Color

import org.apache.spark.ml.param.{Param, Params}

/** A colour, saved as its ARGB value. */
class ColorParam(parent: Params, name: String, doc: String) extends Param[Color](parent, name, doc) {

  override def jsonEncode(value: Color): String = value.getRGB.toString

  override def jsonDecode(json: String): Color = new Color(json.toInt, true)

}
