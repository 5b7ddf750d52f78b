/*
 * Resolves an OCR transformer reader from a string key and hands size queries and model downloads
 * to ResourceDownloader. When no remote location is given, it falls back to the downloader's
 * public location. Optional arguments may be passed as null.
 */
package com.ixroren.ocr

import com.ixroren.license.Licensed
import com.ixroren.nlp.pretrained.ResourceDownloader
import com.ixroren.ocr.transformers.{ImageHandwrittenDetector, ImageHandwrittenTextRecognizer, ImageTableDetector, ImageTextCleaner, ImageTextDetector, ImageTextDetectorV2, ImageToTextV2, VisualDocumentClassifier, VisualDocumentNER}
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.util.DefaultParamsReadable

object OcrPythonResourceDownloader extends Licensed {

  /**
   * Keys must match the readerStr passed to downloadModel exactly, including the casing of
   * "VisualDocumentNer".
   */
  val keyToReader: Map[String, DefaultParamsReadable[_]] = Map(
    "VisualDocumentClassifier" -> VisualDocumentClassifier,
    "VisualDocumentNer" -> VisualDocumentNER,
    "ImageTableDetector" -> ImageTableDetector,
    "ImageHandwrittenDetector" -> ImageHandwrittenDetector,
    "ImageHandwrittenTextRecognizer" -> ImageHandwrittenTextRecognizer,
    "ImageTextDetector" -> ImageTextDetector,
    "ImageTextCleaner" -> ImageTextCleaner,
    "ImageToTextV2" -> ImageToTextV2,
    "ImageTextDetectorV2" -> ImageTextDetectorV2
  )

  def getDownloadSize(name: String, language: String = "en", remoteLoc: String = null): String = {
    val correctedFolder =
      // A null remoteLoc becomes None and selects publicLoc; any non-null value is passed through
      // unchanged.
      if (Option(remoteLoc).isDefined) remoteLoc else ResourceDownloader.publicLoc
    ResourceDownloader.getDownloadSize(name, Option(language), correctedFolder)
  }

  def downloadModel(
                     readerStr: String,
                     name: String,
                     language: String = null,
                     remoteLoc: String = null): Transformer = {
    // An unknown key throws before any download is attempted.
    val reader = keyToReader.getOrElse(
      readerStr,
      throw new RuntimeException(s"Unsupported Model: $readerStr"))
    val correctedFolder =
      if (Option(remoteLoc).isDefined) remoteLoc else ResourceDownloader.publicLoc
    ResourceDownloader
      .downloadModel(reader.asInstanceOf[DefaultParamsReadable[Transformer]], name, Option(language), correctedFolder)
  }
}
