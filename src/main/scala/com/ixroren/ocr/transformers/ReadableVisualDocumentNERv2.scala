/*
 * Sets the defaults HasPretrained uses for VisualDocumentNERv2 when the caller omits model name,
 * language or location.
 */
package com.ixroren.ocr.transformers

import com.ixroren.nlp.{HasPretrained, ParamsAndFeaturesReadable}

trait ReadableVisualDocumentNERv2 extends ParamsAndFeaturesReadable[VisualDocumentNERv2] with HasPretrained[VisualDocumentNERv2] {
  override val defaultModelName = Some("some_layoutlm")
  override val defaultLang = "en"
  /**
   * Being lazy, this is evaluated on first access, not during trait initialization.
   */
  override lazy val defaultLoc = "clinical/ocr/"
}
