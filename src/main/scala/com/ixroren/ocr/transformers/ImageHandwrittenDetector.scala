package com.ixroren.ocr.transformers

import com.ixroren.ml.onnx.ReadOnnxModel
import com.ixroren.nlp.{HasPretrained, ParamsAndFeaturesReadable}
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.util.{DefaultParamsReadable, Identifiable}
import com.ixroren.ocr.transformers.detectors.BaseImageOnnxDetector
import org.apache.spark.sql.SparkSession

/**
 * detect signature regions inside images.
 *
 * Input is an Image schema and output will contain regions with the signature coordinate
 * defined as ''regions'' in a Struct type. A {{{signature, others}}} metadata is also
 * written in the ouput for each signature regions.
 *
 */

class ImageHandwrittenDetector(override val uid: String) extends BaseImageOnnxDetector {

  setDefault(
    scoreThreshold -> 0.5,
    labels -> Array("signature", "others"),
    outputLabels -> Array("signature", "others"),
    inputCol -> "image",
    outputCol -> "signature_regions")

  def this() = this(Identifiable.randomUID("IMAGE_HANDWRITTEN_DETECTOR"))

  override def copy(extra: ParamMap): ImageHandwrittenDetector = defaultCopy(extra)
}

trait ReadImageHandwrittenDetectorModel extends ReadOnnxModel[ImageHandwrittenDetector] {
  // The self-type restricts this trait to objects that are also ParamsAndFeaturesReadable, which
  // supplies addReader.
  this: ParamsAndFeaturesReadable[ImageHandwrittenDetector] =>

  def loadOnnxModel(
      folder: String,
      spark: SparkSession): ImageHandwrittenDetector = {
    // Builds a fresh instance with a random uid and default params; only the ONNX model comes from
    // the folder.
    new ImageHandwrittenDetector().setOnnxModel(spark, folder)
  }

  // Registered when the trait initialises, so loading a saved detector also restores its ONNX
  // model from the same path.
  addReader((instance, path, spark) => readOnnx(instance, path, spark))
}

trait ReadableImageSignatureDetector
    extends ParamsAndFeaturesReadable[ImageHandwrittenDetector]
    with HasPretrained[ImageHandwrittenDetector] {
  /**
   * Used by pretrained() when no name, language or location is given.
   */
  override val defaultModelName: Some[String] = Some("image_handwritten_detector")
  override val defaultLang: String = "en"
  override lazy val defaultLoc: String = "public/ocr/models/"
}

object ImageHandwrittenDetector
    extends DefaultParamsReadable[ImageHandwrittenDetector]
    with ReadableImageSignatureDetector
    with ReadImageHandwrittenDetectorModel
    with Serializable
