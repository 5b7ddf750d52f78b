/*
 * Stores a java.awt.Rectangle param as a JSON object with integer x, y, width and height, written
 * and read with json4s DefaultFormats.
 */
package com.ixroren.ocr.transformers.param

import java.awt.Rectangle

import org.apache.spark.ml.param.{Param, Params}
import org.json4s.DefaultFormats
import org.json4s.jackson.Serialization

/** A rectangle, saved as {"x":..,"y":..,"width":..,"height":..}. */
class CropRectangleParam(parent: Params, name: String, doc: String)
  extends Param[Rectangle](parent, name, doc) {

  override def jsonEncode(value: Rectangle): String =
    Serialization.write(Map("x" -> value.x, "y" -> value.y, "width" -> value.width, "height" -> value.height))(DefaultFormats)

  override def jsonDecode(json: String): Rectangle = {
    // Each m(key) throws NoSuchElementException if that key is missing from the JSON, so an
    // incomplete object fails to load.
    val m = Serialization.read[Map[String, Int]](json)(DefaultFormats, manifest[Map[String, Int]])
    new Rectangle(m("x"), m("y"), m("width"), m("height"))
  }

}
