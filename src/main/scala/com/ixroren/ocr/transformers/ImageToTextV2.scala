/*
 * Defines a Spark ML transformer that holds OCR settings over a PyTorch model, plus companion
 * traits for loading it. The class declares line-tolerance, border, space-width and pandas-UDF
 * params with defaults, and its setters chain by returning the same instance. Its schema step
 * appends a non-null string output column. One reader trait rebuilds an instance from a model
 * folder, while the companion object combines that reader with default-params reading and
 * pretrained-model defaults.
 */
package com.ixroren.ocr.transformers

import com.ixroren.ml.pytorch.ReadPytorchModel
import com.ixroren.nlp.{HasFeatures, HasPretrained, ParamsAndFeaturesReadable}
import org.apache.spark.ml.param.{BooleanParam, IntParam, ParamMap}
import org.apache.spark.ml.param.shared.HasInputCols
import org.apache.spark.ml.util.{DefaultParamsReadable, Identifiable}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.slf4j.LoggerFactory

class ImageToTextV2(override val uid: String) extends BasePytorchTransformer
  with HasFeatures with HasInputCols {

  private val logger = LoggerFactory.getLogger("ImageToTextV2")

  /**
   * Each instance built this way gets a fresh random uid with this prefix.
   */
  def this() = this(Identifiable.randomUID("IMAGE_TO_TEXT_V2"))

  val lineTolerance = new IntParam(this,
    "lineTolerance",
    "Line tolerance in pixels. It using for group text regions by lines.")

  val borderWidth = new IntParam(this,
    "borderWidth",
    "Value more then 0 enable to border text region " +
      "with width equal to the value of the parameter."
  )

  val spaceWidth = new IntParam(this,
    "spaceWidth",
    "Value more then 0 enable to add white spaces between words on the image."
  )

  val usePandasUdf = new BooleanParam(this,
    "usePandasUdf",
    "Value more then 0 enable to add white spaces between words on the image."
  )

  setDefault(
    inputCols -> Array("image"),
    outputCol -> "text",
    lineTolerance -> 15,
    borderWidth -> 5,
    spaceWidth -> 10,
    usePandasUdf -> false
  )

  def setInputCols(value: Array[String]): this.type = set(inputCols, value)

  def setLineTolerance(value: Int): this.type = set(lineTolerance, value)

  def setBorderWidth(value: Int): this.type = set(borderWidth, value)

  def setSpaceWidth(value: Int): this.type = set(spaceWidth, value)

  /**
   * defaultCopy builds a new instance with the same uid and copies params, overlaying any in
   * extra.
   */
  override def copy(extra: ParamMap): ImageToTextV2 = defaultCopy(extra)

  override def transformSchema(schema: StructType): StructType = {
    // Appends the output column, "text" by default, so a schema holding only "image" becomes image
    // then text.
    schema.add(StructField($(outputCol), StringType, nullable = false))
  }
}

trait ReadImageToTextV2Model extends ReadPytorchModel[ImageToTextV2] {
  this: ParamsAndFeaturesReadable[ImageToTextV2] =>

  def loadPytorchModel(folder: String, spark: SparkSession): ImageToTextV2 = {
    // The loaded instance gets a new random uid rather than one saved in the folder.
    new ImageToTextV2()
      .setPytorchModel(spark, folder, true)
  }

  // Registered when the trait initializes, so reading a saved instance also restores its PyTorch
  // model.
  addReader((instance, path, spark) => readPytorch(instance, path, spark))
}

trait ReadableImageToTextV2
  extends ParamsAndFeaturesReadable[ImageToTextV2]
    with HasPretrained[ImageToTextV2] {
  /**
   * These defaults apply when a pretrained model is requested without naming a model, language or
   * location.
   */
  override val defaultModelName = Some("ocr-base-printed")
  override val defaultLang = "en"
  override lazy val defaultLoc = "clinical/ocr/"
}

object ImageToTextV2 extends DefaultParamsReadable[ImageToTextV2] with ReadableImageToTextV2
  with ReadImageToTextV2Model with Serializable
