/*
 * Adds a keepInput boolean param and a chaining setter; this trait sets no default, so a stage
 * must supply one.
 */
package com.ixroren.ocr.transformers.param

import org.apache.spark.ml.param.{BooleanParam, Params}

trait HasKeepInput extends Params {

  final val keepInput = new BooleanParam(this, "keepInput", "Keep the input column in the output.")

  def setKeepInput(value: Boolean): this.type = set(keepInput, value)

}
