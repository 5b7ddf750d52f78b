// Stand-in for the NLP library's stage features (the same maker's library, not served here),
// written from this project's callers: values that are not params, set with set(feature, value),
// read with $$(feature) and saved with the stage.
package com.ixroren.nlp

import com.ixroren.nlp.serialization.MapFeature

import scala.collection.mutable.ArrayBuffer

trait HasFeatures {

  private[nlp] lazy val features = ArrayBuffer.empty[MapFeature[_, _]]

  protected def set[K, V](feature: MapFeature[K, V], value: Map[K, V]): this.type = {
    feature.setValue(value)
    this
  }

  protected def $$[K, V](feature: MapFeature[K, V]): Map[K, V] = feature.getValue

}
