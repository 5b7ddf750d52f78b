/*
 * Permission scope identifiers. Each is a lowercase component name and an access kind joined by a
 * colon. Most components come as an inference and training pair, but bertSentenceChunkEmbeddings
 * and nerConverterInternalInference have only an inference scope.
 */
package com.ixroren.license.scopes

object Scopes {

  val healthcareInference = "healthcare:inference"
  val healthcareTraining = "healthcare:training"

  val ocrInference = "ocr:inference"
  val ocrTraining = "ocr:training"

  val assertionDlInference = "assertiondl:inference"
  val assertionDlTraining = "assertiondl:training"

  val assertionLogRegInference = "assertionlogreg:inference"
  val assertionLogRegTraining = "assertionlogreg:training"

  val documentLogRegInference = "documentlogreg:inference"
  val documentLogRegTraining = "documentlogreg:training"

  val deidentificationInference = "deidentification:inference"
  val deidentificationTraining = "deidentification:training"

  val reidentificationInference = "reidentification:inference"
  val reidentificationTraining = "reidentification:training"

  val chunkMergeInference = "chunkmerge:inference"
  val chunkMergeTraining = "chunkmerge:training"

  val medicalNerInference = "medicalner:inference"
  val medicalNerTraining = "medicalner:training"

  val relationExtractionInference = "relationextraction:inference"
  val relationExtractionTraining = "relationextraction:training"

  /**
   * This is a separate value from relationextraction, differing only by the dl suffix in the
   * component part.
   */
  val relationExtractionDlInference = "relationextractiondl:inference"
  val relationExtractionDlTraining = "relationextractiondl:training"

  val sentenceEntityResolverInference = "sentenceentityresolver:inference"
  val sentenceEntityResolverTraining = "sentenceentityresolver:training"

  val chunkKeyPhraseExtractionInference = "chunkkeyphraseextraction:inference"
  val chunkKeyPhraseExtractionTraining = "chunkkeyphraseextraction:training"

  /**
   * The name lacks the Inference suffix the other inference scopes carry, yet its value still ends
   * in the inference kind.
   */
  val bertSentenceChunkEmbeddings = "bertsentencechunkembeddings:inference"

  val nerConverterInternalInference = "nerconverterinternal:inference"
  val contextualParserInference = "contextualparser:inference"
  val contextualParserTraining = "contextualparser:training"

}
