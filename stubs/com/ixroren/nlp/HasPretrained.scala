// Stand-in for the NLP library's pretrained-model loader (the same maker's library, not served
// here), written from this project's callers: pretrained(...) downloads the named model through
// ResourceDownloader and loads it with the companion's reader.
package com.ixroren.nlp

import com.ixroren.nlp.pretrained.ResourceDownloader
import org.apache.spark.ml.util.MLReadable

trait HasPretrained[M] {
  this: MLReadable[M] =>

  val defaultModelName: Option[String]

  val defaultLang: String = "en"

  lazy val defaultLoc: String = ResourceDownloader.publicLoc

  def pretrained(name: String, lang: String, remoteLoc: String): M =
    ResourceDownloader.downloadModel(this, name, Option(lang), remoteLoc)

  def pretrained(name: String, lang: String): M = pretrained(name, lang, defaultLoc)

  def pretrained(name: String): M = pretrained(name, defaultLang, defaultLoc)

  def pretrained(): M = pretrained(defaultModelName.getOrElse(throw new IllegalArgumentException("No default model")),
    defaultLang, defaultLoc)

}
