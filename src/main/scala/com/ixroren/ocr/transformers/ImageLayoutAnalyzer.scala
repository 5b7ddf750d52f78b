/*
 * Runs Tesseract layout segmentation on an image column in a Spark ML pipeline and adds the
 * detected regions as a coordinates column. transform first calls withExceptionCol and checks the
 * input schema, then applies a UDF that returns a struct of the regions and the exception text so
 * far. That struct is exploded and flattened into columns. A failing row gets an empty region list
 * and an extended message instead of stopping the job.
 */
package com.ixroren.ocr.transformers

import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import java.awt.Rectangle

import com.ixroren.ocr.schema.Coordinate
import com.ixroren.ocr.schema
import com.ixroren.ocr.schema.Image
import org.apache.spark.ml.param._
import org.apache.spark.ml.util.{DefaultParamsReadable, Identifiable}
import org.apache.spark.sql._
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{StringType, StructField, StructType}

import scala.util.{Failure, Success, Try}
import com.ixroren.ocr.{PageIteratorLevel, PageSegmentationMode}

class ImageLayoutAnalyzer(override val uid: String) extends BaseOCRTransformer
  with HasInputCol with HasOutputCol {

  def this() {
    this(Identifiable.randomUID("IMAGE_LAYOUT_ANALYZER"))
  }

  // Defaults segment the page at block level with automatic page segmentation.
  setDefault(
    inputCol -> "image",
    outputCol -> "region",
    pageIteratorLevel -> PageIteratorLevel.BLOCK,
    pageSegMode -> PageSegmentationMode.AUTO
  )

  override def copy(extra: ParamMap): ImageLayoutAnalyzer = defaultCopy(extra)

  override def transformSchema(schema: StructType): StructType = {
    schema.add(StructField($(outputCol), Coordinate.coordinatesType, false))
  }

  protected def outputDataType = {
    new StructType()
      .add($(outputCol), Coordinate.coordinatesType)
      .add("exception", StringType)
  }

  protected def transformUDF: UserDefinedFunction =  udf((input: Row, exception: String) => {
    logInfo("Run ImageLayoutAnalyzer")
    val coordinatesTry = Try {
      val image = Image.apply(input)
      val inputImage = image.getAsBufferedImage

      // The image's own resolution is passed to Tesseract together with the chosen iterator level.
      val regions: List[Some[Rectangle]] = tesseract
        .getSegmentedRegionsWithResolution(inputImage, $(pageIteratorLevel), Some(image.resolution))
        .map(r=> Some(r)).toList

      val regionsWithIndex = regions.zipWithIndex

      // Each region's list position is its index; the page is 0.
      regionsWithIndex.map{ case (rectangle, index) => rectangle.map(rect => {
        schema.Coordinate(
          index = index,
          page = 0,
          x = rect.x,
          y = rect.y,
          width = rect.width,
          height = rect.height)
      })}.filterNot(_.isEmpty)
    }

    // A null input keeps the incoming exception text unchanged. Other failures append this
    // transformer's uid and the error message, so several stages can add to one exception string.
    coordinatesTry match {
      case Failure(_) if input == null =>
        (Nil, exception)
      case Failure(e) =>
       log.info(s"Tesseract failed to process a document. Falling back to text layer.")
        (Nil, exception + s"$uid: ${e.getMessage}")
      case Success(null) =>
        (Nil, exception + s"$uid: Error during run tesseract.")
      case Success(result) =>
        (result, exception)
    }
  }, outputDataType)

  def transform(dataset: Dataset[_]): DataFrame = {
    val df = withExceptionCol(dataset)

    validateInputCol(df.schema, $(inputCol), Image.columnSchema)

    // The old exception column is dropped so the struct's exception field replaces it. For
    // example, columns image and exception become image, region and exception.
    val selCols = df.columns.filterNot(_ == "exception") :+ "tmp_result.*"

    // The UDF returns a struct; wrapping it in an exploded array lets its fields be selected as columns
    df.withColumn("tmp_result", explode(array(transformUDF(df.col($(inputCol)), col("exception")))))
      .select(selCols.map(col): _*)
  }

}

/**
 * The companion object lets saved pipelines load this transformer again through the default params
 * reader.
 */
object ImageLayoutAnalyzer extends DefaultParamsReadable[ImageLayoutAnalyzer] with Serializable {

  override def load(path: String): ImageLayoutAnalyzer = super.load(path)
}
