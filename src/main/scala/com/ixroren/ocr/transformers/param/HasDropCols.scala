/*
 * Gives a stage a dropCols string array param with a chaining setter; this trait sets no default.
 */
package com.ixroren.ocr.transformers.param

import org.apache.spark.ml.param.{Params, StringArrayParam}

trait HasDropCols extends Params {

  final val dropCols = new StringArrayParam(this, "dropCols", "Columns to leave out of the output.")

  def setDropCols(value: Array[String]): this.type = set(dropCols, value)

}
