/*
 * Runs OCR separately on each named rectangle ("brand") of an input image and collects the results
 * into one struct column. It does this by adding one temporary column per brand, built by
 * transformUDF over that brand's rectangle. Those columns are then packed into the output struct
 * and dropped. transformSchema describes the same layout, with one field per brand, each of type
 * outputDataType.
 */
package com.ixroren.ocr.transformers

import com.ixroren.license.Licensed
import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import com.ixroren.ocr.schema.{Image, ImageBrand, PageMatrix, Rectangle2}
import com.ixroren.ocr.transformers.param.ImageBrandsParam
import com.ixroren.ocr.{PageIteratorLevel, PageSegmentationMode}
import org.apache.spark.ml.param.{Param, ParamMap}
import org.apache.spark.ml.util.{DefaultParamsReadable, Identifiable}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DoubleType, StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset}

class ImageBrandsToText(override val uid: String) extends ImageToText with HasInputCol
  with HasOutputCol with Licensed {

  def this() = this(Identifiable.randomUID("IMAGE_BRANDS_TO_TEXT"))

  override def copy(extra: ParamMap): ImageBrandsToText = defaultCopy(extra)

  override def transformSchema(schema: StructType): StructType = {
    // Fails fast if the input column is missing or is not an image struct, before any per-brand
    // work is set up.
    validateInputCol(schema, $(inputCol), Image.columnSchema)
    // For example, brands "logo" and "title" give image_brands: struct<logo: struct<text,
    // confidence, positions, exception>, title: ...>.
    schema.add(StructField($(outputCol), StructType($(brandsCoords).map(b => StructField(b.name, outputDataType)))))
  }

  /** Output column name for text */
  final val textCol = new Param[String](this, "textCol", "Output column name for text ")

  /** Array of Brand Coordinates */
  final val brandsCoords = new ImageBrandsParam(this, "brandsCoords", "Array of Brand Coordinates")

  /** Output column name for text
   * @group setParam */
  def setTextCol(value: String): this.type = set(textCol, value)

  /** Array of Brand Coordinates */
  def setBrandsCoords(value: List[ImageBrand]): this.type = {
    // Names become column and struct field names, so the literal name "text" is refused here with
    // an IllegalArgumentException; setDefault does not pass through this check.
    require(!value.map(_.name).contains("text"))
    set(brandsCoords, value)
  }

  /** Array of Brand Coordinates */
  def setBrandsCoordsStr(value: String): this.type = {
    // Same rule as setBrandsCoords, applied after the JSON string is decoded into brands.
    val newVal = brandsCoords.jsonDecode(value)
    require(!newVal.map(_.name).contains("text"))
    set(brandsCoords, newVal)
  }

  override def outputDataType: StructType = new StructType()
    .add($(textCol), StringType)
    .add($(confidenceCol), DoubleType)
    .add($(positionsCol), PageMatrix.dataType)
    .add("exception", StringType)

  override def transform(dataset: Dataset[_]): DataFrame = {
    val df = withExceptionCol(dataset)
    // Called only for its validation; the returned schema is discarded.
    transformSchema(df.schema)
    val brandCols = $(brandsCoords).map(_.name)

    // Each step sees the frame built by the previous steps, so brand names must be distinct from
    // each other and from existing columns, or a later withColumn overwrites an earlier one.
    $(brandsCoords).foldLeft(df.toDF())((dataFrame, brand) =>
      dataFrame
        .withColumn(brand.name, explode(array(transformUDF(Some(brand.rectangle))(
          dataFrame.col($(inputCol)), dataFrame.col("exception")))))
    ).withColumn($(outputCol), struct(brandCols.map(col): _*))
      .drop(brandCols: _*)
  }

  setDefault(
    pageIteratorLevel -> PageIteratorLevel.BLOCK,
    pageSegMode -> PageSegmentationMode.AUTO,
    includeConfidence -> true,
    outputCol -> "image_brands",
    positionsCol -> "positions",
    confidenceCol -> "confidence",
    confidenceThreshold -> 0,
    ignoreResolution -> true,
    ocrParams -> Array.empty[String],
    brandsCoords -> List(ImageBrand("whole", rectangle = Rectangle2(0f, 0f, 0f, 0f))),
    textCol -> "text"
  )
}

/**
 * Companion used to load a saved ImageBrandsToText with its params.
 */
object ImageBrandsToText extends DefaultParamsReadable[ImageBrandsToText] with Serializable {
  override def load(path: String): ImageBrandsToText = super.load(path)
}
