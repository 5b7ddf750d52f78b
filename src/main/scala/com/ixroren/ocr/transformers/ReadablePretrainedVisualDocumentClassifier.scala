/*
 * Gives VisualDocumentClassifier's companion saved-stage loading and pretrained downloads, with a
 * default model name.
 */
package com.ixroren.ocr.transformers

import com.ixroren.nlp.{HasPretrained, ParamsAndFeaturesReadable}

trait ReadablePretrainedVisualDocumentClassifier extends ParamsAndFeaturesReadable[VisualDocumentClassifier]
  with HasPretrained[VisualDocumentClassifier] {
  /**
   * pretrained() with no arguments loads this model, in English, from the default location.
   */
  override val defaultModelName = Some("visual_document_classifier")
}
