/*
 * Provides the shared Spark ML base for Tesseract-backed OCR transformers: Spark params hold the
 * page segmentation, engine mode, language and model settings, and tesseract() turns them into a
 * configured engine instance. Each call builds a new instance, so param changes made before the
 * call take effect. Model data comes either from a path param or from per-language downloads into
 * a local cache. Subclasses can also use withExceptionCol so later steps always find an
 * "exception" column.
 */
package com.ixroren.ocr.transformers

import java.nio.file.Paths

import com.ixroren.ocr.transformers.param.HasInputValidator
import com.ixroren.ocr.{AuxS3ResourceDownloader, EngineMode, Language, ModelType, PageIteratorLevel, PageSegmentationMode, TesseractAccess, TesseractAccessBase, TesseractAcessPresets}
import com.ixroren.license.Licensed
import net.sourceforge.tess4j.util.LoadLibs
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import org.apache.spark.ml.param.{BooleanParam, IntParam, Param}
import org.apache.spark.ml.util.DefaultParamsWritable
import org.apache.spark.sql.functions.lit
import org.apache.spark.sql.{DataFrame, Dataset}

/**
  *
  * OCR Base Transformer
  */
abstract class BaseOCRTransformer extends Transformer with HasInputValidator with DefaultParamsWritable with HasInputCol with HasOutputCol with Licensed {

  lazy val tessDataFolder: String = LoadLibs.extractTessResources("tessdata").getAbsolutePath

  def tesseract(): TesseractAccessBase = {
    // useTess4j picks between the two engine wrappers, and both are configured the same way
    // afterwards.
    val api = if ($(useTess4j))
                new TesseractAccess()
              else
                new TesseractAcessPresets()

    api.setLanguage($(language))
    api.setPageSegMode($(pageSegMode))
    api.setOcrEngineMode($(ocrEngineMode))

    // "best" and "fast" model data always come from the remote cache
    if ($(downloadModelData) || List(ModelType.BEST, ModelType.FAST).contains($(modelType))) {
      // A multi-language value such as "eng+deu" or "eng,deu" becomes one download per language.
      val langs = $(language).split(Array('+', ','))
      val downloader = new AuxS3ResourceDownloader()
      for (lang <- langs) {
        log.info(s"Downloading model data for language: $lang, model type: ${$(modelType)}")
        val modelDataFile = downloader.downloadModelData(lang, $(modelType))
        // Any language whose model data can't be fetched aborts the whole call, so the engine is
        // never returned half-configured.
        if (modelDataFile.isEmpty) {
          throw new Exception("Can't download model data file.")
        }
      }
      // The data path points at the cache folder for the chosen model type, for example
      // <cache>/ocr/best, shared by all the languages just downloaded.
      val dataPath = Paths.get(downloader.cachePath.toString, "ocr", $(modelType)).toString
      api.setDatapath(dataPath)

    } else
      // Otherwise the caller-supplied modelData path is used as given.
      api.setDatapath($(modelData))

    api
  }

  /** Adds an empty "exception" column when the input lacks one, as ImageTransformer does. */
  protected def withExceptionCol(dataset: Dataset[_]): DataFrame =
    // The Option filter keeps the original frame when the column already exists, so existing
    // exception values are never overwritten.
    Some(dataset.toDF()).filter(_.columns.contains("exception")).getOrElse(dataset.withColumn("exception", lit("")))

  final val pageSegMode = new IntParam(this, "pageSegMode", "Page Segmentation Mode")
  final val pageIteratorLevel = new IntParam(this, "pageIteratorLevel", "Page Iterator Level")
  final val ocrEngineMode = new IntParam(this, "ocrEngineMode", "Ocr engine mode")
  final val language = new Param[String](this, "language", "Language")
  final val modelData = new Param[String](this, "modelData", "modelData")
  final val useTess4j = new BooleanParam(this, "useTess4j", "useTess4j")
  final val modelType = new Param[String](this, "modelType", "modelType")
  final val downloadModelData = new BooleanParam(this, "downloadModelData", "Download ModelData from S3.")

  // With these defaults (no download, base model), tesseract() takes its data path from modelData.
  setDefault(
    pageIteratorLevel -> PageIteratorLevel.BLOCK,
    pageSegMode -> PageSegmentationMode.AUTO,
    ocrEngineMode -> EngineMode.DEFAULT,
    language -> Language.ENG,
    modelData -> "",
    useTess4j -> false,
    modelType -> ModelType.BASE,
    downloadModelData -> false
  )

  final def setPageSegMode(value: Int): this.type = set(pageSegMode, value)

  final def setPageIteratorLevel(value: Int): this.type = set(pageIteratorLevel, value)

  final def setOcrEngineMode(value: Int): this.type = set(ocrEngineMode, value)

  final def setModelData(value: String): this.type = set(modelData, value)

  final def setLanguage(value: String): this.type =
    // Only values listed in Language.vals are accepted; anything else throws before the param
    // changes.
    if (Language.vals.contains(value)) set(language, value)
    else throw new Exception(s"Language $value is not supported.")

  def setInputCol(value: String): this.type = set(inputCol, value)

  def setOutputCol(value: String): this.type = set(outputCol, value)

  def setUseTess4j(value: Boolean): this.type = set(useTess4j, value)

  final def setModelType(value: String): this.type = {
    // Same rule as setLanguage: values outside ModelType.vals throw and leave the param unchanged.
    if (ModelType.vals.contains(value))
      set(modelType, value)
    else
      throw new Exception(s"Model type $value is not supported.")
  }

  /**
   * Setting this to true forces the cache download even for the base model type.
   */
  def setDownloadModelData(value: Boolean): this.type = set(downloadModelData, value)

}
