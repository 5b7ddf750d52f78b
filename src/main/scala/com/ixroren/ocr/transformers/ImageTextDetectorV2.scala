/*
 * Configures a Spark ML transformer for a PyTorch-backed OCR text detector and makes it loadable
 * from storage. Score, region-text, link and region-height thresholds, a refiner switch and an
 * input width are typed params with defaults. The transformer adds one string output column to the
 * schema. The companion object combines default param reading, pretrained-model naming and a
 * reader hook for PyTorch weights.
 */
package com.ixroren.ocr.transformers

import com.ixroren.ml.pytorch.ReadPytorchModel
import com.ixroren.nlp.{HasFeatures, HasPretrained, ParamsAndFeaturesReadable}
import org.apache.spark.ml.param._
import org.apache.spark.ml.param.shared.HasInputCol
import org.apache.spark.ml.util.{DefaultParamsReadable, Identifiable}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types.{StringType, StructField, StructType}

/**
 * Text detection model for OCR
 *
 * Input is an image column, output is a string column
 */
class ImageTextDetectorV2(override val uid: String)
    extends BasePytorchTransformer
    with HasFeatures
    with HasInputCol {

  /**
   * Gives each instance a fresh random uid with this prefix, so detectors created this way do not
   * share param identity.
   */
  def this() = this(Identifiable.randomUID("IMAGE_TEXT_DETECTOR_V2"))

  private val logger = org.slf4j.LoggerFactory.getLogger("ImageTextDetectorV2")

  /**
   * defaultCopy builds a new instance through the uid constructor and copies the current params,
   * with those in extra taking precedence.
   */
  override def copy(extra: ParamMap): ImageTextDetectorV2 = defaultCopy(extra)

  /** Transformer's transform schema
   *
   * @param schema input schema
   * @return expected output schema
   */
  override def transformSchema(schema: StructType): StructType = {
    // Only appends a non-nullable string field; with the defaults the schema gains a "text"
    // column, and the input column is not checked here.
    schema.add(StructField(getOutputCol, StringType, nullable = false))
  }

  val scoreThreshold = new DoubleParam(
    this,
    "scoreThreshold",
    "Score threshold for detected text"
  )

  val textThreshold = new DoubleParam(
    this,
    "textThreshold",
    "Threshold for the region(text) score. " +
      "The region score represents the probability that the given pixel is the center of the character"
  )

  val linkThreshold = new DoubleParam(
    this,
    "linkThreshold",
    "Threshold for the the link(affinity) score. " +
      "The link score represents the center probability of the space between adjacent characters"
  )

  val withRefiner =
    new BooleanParam(this, "withRefiner", "Enable to run refiner net as postprocessing step")

  val sizeThreshold = new IntParam(this, "sizeThreshold", "Threshold for height of the detected regions")

  val width = new IntParam(this, "width", "Width of the input shape")

  def setSizeThreshold(value: Int): this.type = set(sizeThreshold, value)

  def setInputCol(value: String): this.type = set(inputCol, value)

  def setScoreThreshold(value: Double): this.type = set(scoreThreshold, value)

  def setLinkThreshold(value: Double): this.type = set(linkThreshold, value)

  def setTextThreshold(value: Double): this.type = set(textThreshold, value)

  def setWithRefiner(value: Boolean): this.type = set(withRefiner, value)

  def setWidth(value: Int): this.type = set(width, value)

  // The Float literals widen to Double for the DoubleParams; an unset param falls back to these
  // values.
  setDefault(
    inputCol -> "image",
    outputCol -> "text",
    scoreThreshold -> 0.7f,
    withRefiner -> false,
    textThreshold -> 0.4f,
    linkThreshold -> 0.4f,
    sizeThreshold -> 5,
    width -> 1280
  )

}

trait ReadImageTextDetectorV2Model
    extends ReadPytorchModel[ImageTextDetectorV2] { this: ParamsAndFeaturesReadable[ImageTextDetectorV2] =>
  def loadPytorchModel(folder: String, spark: SparkSession): ImageTextDetectorV2 = {
    // Each load builds a new detector with a random uid and hands the folder to setPytorchModel.
    new ImageTextDetectorV2().setPytorchModel(spark, folder, true)
  }
  // Registered when the trait initializes, so the reader exists once the companion object is first
  // used.
  addReader((instance, path, spark) => readPytorch(instance, path, spark))
}

trait ReadableImageTextDetectorV2
    extends ParamsAndFeaturesReadable[ImageTextDetectorV2] with HasPretrained[ImageTextDetectorV2] {
  override val defaultModelName = Some("image_text_detector_v2")
  override val defaultLang = "en"

  override lazy val defaultLoc = "clinical/ocr/"

}

object ImageTextDetectorV2
    extends DefaultParamsReadable[ImageTextDetectorV2]
    with ReadableImageTextDetectorV2
    with ReadImageTextDetectorV2Model
    with Serializable
