// Stand-in for the NLP library's case-sensitivity param (the same maker's library, not served
// here), written from this project's callers.
package com.ixroren.nlp

import org.apache.spark.ml.param.{BooleanParam, Params}

trait HasCaseSensitiveProperties extends Params {

  val caseSensitive = new BooleanParam(this, "caseSensitive", "Whether to match text case-sensitively.")

  setDefault(caseSensitive, true)

  def setCaseSensitive(value: Boolean): this.type = set(caseSensitive, value)

}
