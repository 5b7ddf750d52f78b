/*
 * Gives VisualDocumentNER companions pretrained-model loading with "visual_document_NER" as the
 * default model name. Each pretrained overload only delegates to HasPretrained with the same
 * arguments and narrows the result type to VisualDocumentNER.
 */
package com.ixroren.ocr.transformers

import com.ixroren.nlp.{HasPretrained, ParamsAndFeaturesReadable}

trait ReadablePretrainedVisualDocumentNER extends ParamsAndFeaturesReadable[VisualDocumentNER] with HasPretrained[VisualDocumentNER] {
  override val defaultModelName = Some("visual_document_NER")

  override def pretrained(): VisualDocumentNER = super.pretrained()

  override def pretrained(name: String): VisualDocumentNER = super.pretrained(name)

  override def pretrained(name: String, lang: String): VisualDocumentNER = super.pretrained(name, lang)

  override def pretrained(name: String, lang: String, remoteLoc: String): VisualDocumentNER =
    super.pretrained(name, lang, remoteLoc)
}
