/*
 * Stores a list of ImageBrand values as a JSON array, written and read with json4s DefaultFormats.
 */
package com.ixroren.ocr.transformers.param

import com.ixroren.ocr.schema.ImageBrand
import org.apache.spark.ml.param.{Param, Params}
import org.json4s.DefaultFormats
import org.json4s.jackson.Serialization

/** Named rectangles, as JSON: [{"name":"logo","rectangle":{"x":0,"y":0,"width":10,"height":10}}]. */
class ImageBrandsParam(parent: Params, name: String, doc: String)
  extends Param[List[ImageBrand]](parent, name, doc) {

  override def jsonEncode(value: List[ImageBrand]): String = Serialization.write(value)(DefaultFormats)

  /**
   * json4s builds each ImageBrand from its field names, so a missing or mistyped field makes read
   * throw instead of yielding a partial list.
   */
  override def jsonDecode(json: String): List[ImageBrand] =
    Serialization.read[List[ImageBrand]](json)(DefaultFormats, manifest[List[ImageBrand]])

}
