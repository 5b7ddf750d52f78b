/*
 * Cuts each image into one sub-image per region taken from a coordinates column, producing one
 * output row per region. The UDF decodes the image, turns each region row into a rectangle and
 * angle, crops it, and returns an array of (image, exception) structs. transform then zips that
 * array element by element with the explode columns and explodes the result. It flattens the image
 * struct into top-level columns and keeps the other input columns, minus dropped ones and the old
 * exception column.
 */
package com.ixroren.ocr.transformers

import java.awt.image._
import java.awt.{Graphics2D, Rectangle}

import com.ixroren.license.Licensed
import com.ixroren.ocr.schema.Coordinate
import com.ixroren.ocr.AdaptiveImageProcessing
import com.ixroren.ocr.schema.Image
import com.ixroren.ocr.transformers.param.{HasDropCols, HasImageType, HasInputValidator}
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.{BooleanParam, Param, ParamMap, StringArrayParam}
import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import org.apache.spark.ml.util.{DefaultParamsReadable, DefaultParamsWritable, Identifiable}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.{DataFrame, Dataset, Row}
import org.apache.spark.sql.functions.{arrays_zip, col, explode_outer, udf}
import org.apache.spark.sql.types.{ArrayType, StringType, StructField, StructType}

import scala.util.{Failure, Success, Try}

/** Split image to regions
  */
class ImageSplitRegions(override val uid: String)
  extends Transformer
    with HasInputValidator
    with DefaultParamsWritable
    with AdaptiveImageProcessing
    with HasInputCol
    with HasOutputCol
    with HasDropCols
    with HasImageType
    with Licensed {

  def this() = this(Identifiable.randomUID("IMAGE_SPLIT_REGIONS"))

  final val inputRegionsCol: Param[String] = new Param(this, "inputRegionsCol", "Input column which contain regions.")

  /**
   * Arrays listed here are zipped with the crop array, so their elements pair with crops by index.
   * The default matches inputRegionsCol, so each crop row carries its own region.
   */
  final val explodeCols: StringArrayParam = new StringArrayParam(this, "explodeCols", "Columns which will explode.")

  final val rotated: BooleanParam = new BooleanParam(this, "rotated", "Draw rotated rectangle.")

  setDefault(
    inputCol -> "image",
    inputRegionsCol -> "region",
    explodeCols -> Array("region"),
    dropCols -> Array(),
    imageType -> BufferedImage.TYPE_BYTE_GRAY,
    rotated -> false
  )

  override def copy(extra: ParamMap): ImageSplitRegions = defaultCopy(extra)

  override def transformSchema(schema: StructType): StructType = {
    schema.add(StructField($(outputCol), Image.columnSchema, nullable = false))
  }

  def setInputCol(value: String): this.type = set(inputCol, value)

  def setOutputCol(value: String): this.type = set(outputCol, value)

  def setInputRegionsCol(value: String): this.type = set(inputRegionsCol, value)

  def setExplodeCols(value: Array[String]): this.type = set(explodeCols, value)

  def setRotated(value: Boolean): this.type = set(rotated, value)

  def cropImage(image: BufferedImage, rectangle: Rectangle, angle: Float): BufferedImage = {
    // In rotated mode a region that is taller than wide, or square, gets its sides swapped. A
    // 40x100 rectangle yields a 100x40 canvas.
    val width = if ($(rotated) && rectangle.width <= rectangle.height) rectangle.height else rectangle.width
    val height = if ($(rotated) && rectangle.width <= rectangle.height) rectangle.width else rectangle.height
    val cropped = new BufferedImage(width, height, $(imageType))
    val graphics = cropped.createGraphics()
    if ($(rotated)) {
      graphics.translate(-rectangle.x, -rectangle.y)
      // The rotation is -(90 + angle) degrees about the rectangle's corner. An angle of -90 gives
      // no turn; an angle of 0 turns by -90 degrees.
      graphics.rotate(Math.toRadians(-(90 + angle)), rectangle.x, rectangle.y)
      graphics.drawImage(image, width / 2, height / 2, null);
    } else {
      // getSubimage throws RasterFormatException when the rectangle leaves the image bounds; the
      // Try in transformUDF catches it and records the message.
      val croppedTemp = image.getSubimage(rectangle.x, rectangle.y, rectangle.width, rectangle.height)
      graphics.drawImage(croppedTemp, 0, 0, null)
    }
    graphics.dispose()
    cropped
  }

  /**
   * Reads fields by position: 2 to 5 as x, y, width and height, and 8 as the angle. All must be
   * Float, and the values are truncated to int.
   */
  def rowToRectangle(row: Row): (Rectangle, Float) = {
    (new Rectangle(row.getAs[Float](2).toInt, row.getAs[Float](3).toInt, row.getAs[Float](4).toInt, row.getAs[Float](5).toInt), row.getAs[Float](8))
  }

  protected def outputDataType: StructType =
    new StructType()
      .add($(outputCol), Image.columnSchema)
      .add("exception", StringType)

  /** Output image processing */
  protected def transformUDF: UserDefinedFunction =
    udf((input: Row, regions: Seq[Row], exception: String) => {
      logInfo("Run Image Split Regions")
      Try({
        val image = Image.apply(input)
        val inputImage = image.getAsBufferedImage

        regions.map(region => {
          val (rect, angle) = rowToRectangle(region)
          val croppedImage = cropImage(inputImage, rect, angle)
          Image(image.origin, croppedImage)
        })
      }) match {
        case Failure(e) =>
          // A null input keeps the incoming exception text unchanged; any other failure appends
          // the uid and the error message to it.
          if (input == null)
            Seq((null, exception))
          else
            Seq((null, exception + s"$uid: " + e.getMessage))
        case Success(value) =>
          if (value == null)
            Seq((null, exception + s"$uid: Error during splitting to regions."))
          else {
            // Each crop carries the incoming exception text; an empty region list gives an empty
            // array.
            value.map(img => (img, exception))
          }
      }
    }, ArrayType(outputDataType))

  def transform(df: Dataset[_]): DataFrame = {
    validateInputCol(df.schema, $(inputCol), Image.columnSchema)

    validateInputCol(df.schema, $(inputRegionsCol), Coordinate.coordinatesType)

    // The output column leads the zip so the crop and the explode columns line up by index in
    // tmp_result.
    val explodeColsWithOutput = $(outputCol) +: $(explodeCols)

    val cols = explodeColsWithOutput.map(colName => col(colName))

    // The .* expands the image struct into top-level columns, and each explode column is replaced
    // by its per-crop element.
    val dfCols = col(s"tmp_result.${$(outputCol)}.*") :: $(explodeCols).toList.map(c => col(s"tmp_result.${c}")) ++
      (df.columns.toSet -- explodeColsWithOutput.toSet -- $(dropCols).toSet -- Set("exception")).map(colName => df.col(colName)).toList

    // explode_outer keeps a row with nulls when the zipped array is empty or null, so images
    // without regions are not lost.
    df
      .withColumn($(outputCol), transformUDF(df.col($(inputCol)), df.col($(inputRegionsCol)), df.col("exception")))
      .withColumn("tmp_result", explode_outer(arrays_zip(cols: _*)))
      .select(dfCols: _*)

  }

}

/**
 * Gives the reader that restores a saved transformer through load.
 */
object ImageSplitRegions extends DefaultParamsReadable[ImageSplitRegions] with Serializable {
  override def load(path: String): ImageSplitRegions = super.load(path)
}
