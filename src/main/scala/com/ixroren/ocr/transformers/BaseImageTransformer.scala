/*
 * Turns a binary column of file content into rows of decoded images, one row per page. Subclasses
 * supply transformUDF, which takes the origin path and the content and returns an array of structs
 * shaped like outputDataType. transform explodes that array and rebuilds the column list.
 * processImage and imageResolution help such a UDF: they read one page from an ImageReader, redraw
 * it in the configured pixel type and attach a DPI value from standard metadata.
 */
package com.ixroren.ocr.transformers

import com.ixroren.license.Licensed
import com.ixroren.ocr.transformers.param._
import java.awt.Color
import java.awt.image.BufferedImage

import com.ixroren.license.scopes.Scopes
import com.ixroren.ocr.schema.Image
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.Param
import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import org.apache.spark.ml.util.DefaultParamsWritable
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{IntegerType, StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset}
import javax.imageio.ImageReader
import javax.imageio.metadata.IIOMetadataNode

import scala.util.Try

abstract class BaseImageTransformer
  extends Transformer
    with HasKeepInput
    with HasImageType
    with HasInputValidator
    with DefaultParamsWritable
    with HasInputCol
    with HasOutputCol
    with Licensed {

  /**
   * Passed as the first argument to transformUDF, and validateInputCols requires it to be a string
   * column.
   */
  final val originCol = new Param[String](this, "originCol", "Input column name with original path of file.")
  final val pageNumCol = new Param[String](this, "pageNumCol", "Image number output column name.")

  setDefault(
    inputCol -> "content",
    outputCol -> "image",
    originCol -> "path",
    pageNumCol -> "pagenum",
    imageType -> BufferedImage.TYPE_BYTE_GRAY,
    keepInput -> false
  )

  override def copy(extra: org.apache.spark.ml.param.ParamMap): BaseImageTransformer = defaultCopy(extra)

  override def transformSchema(schema: StructType): StructType = {
    schema.add(StructField($(outputCol), Image.columnSchema, false))
      .add(StructField($(pageNumCol), IntegerType, false))
  }

  def setOriginCol(value: String): this.type = set(originCol, value)

  def setInputCol(value: String): this.type = set(inputCol, value)

  def setOutputCol(value: String): this.type = set(outputCol, value)

  def setPageNumCol(value: String): this.type = set(pageNumCol, value)

  protected def transformUDF: org.apache.spark.sql.expressions.UserDefinedFunction

  def transform(df: Dataset[_]): DataFrame = {
    validateInputCols(df)
    checkValidScopeAndEnvironment(Scopes.ocrInference, Some(df.sparkSession))
    // Expands the struct produced by the UDF so each of its fields becomes a top-level column.
    val column: org.apache.spark.sql.Column = col("tmp_result.*")
    // Result fields first, then the original columns (input dropped unless kept), page number last
    val selCols: Array[org.apache.spark.sql.Column] = (column +: df.columns.filterNot(_ == $(inputCol) && !$(keepInput))
      .filterNot(_ == $(pageNumCol))
      .map(df(_))) :+ col($(pageNumCol))

    // posexplode_outer gives one row per array element, using its zero-based position as the page
    // number. A null or empty array still yields one row with a null page and a null result. Any
    // existing page-number column was filtered out of selCols so the name is not duplicated.
    df.select(col("*"),
      posexplode_outer(transformUDF(df.col($(originCol)),
        df.col($(inputCol)))).as(Seq($(pageNumCol), "tmp_result")))
      .select(selCols: _*)
  }

  def validateInputCols(df: Dataset[_]): Unit = {
    validateInputCol(df.schema, $(inputCol), org.apache.spark.sql.types.BinaryType)
    validateInputCol(df.schema, $(originCol), org.apache.spark.sql.types.StringType)
  }

  def processImage(
                    path: String,
                    imageReader:
                    ImageReader,
                    index: Int): Option[Image] = {
    // A null page from the reader becomes None, but the resolution is still looked up.
    val image = Option(imageReader.read(index))

    val resolution = imageResolution(imageReader, index)

    image.map { im =>
      // Drawing onto a new image with a white background converts it to the configured type, which
      // is grayscale by default, and turns transparent pixels white.
      val newImage = new BufferedImage(im.getWidth, im.getHeight, $(imageType))
      val g2d = newImage.createGraphics()
      g2d.drawImage(im, 0, 0, Color.WHITE, null)
      g2d.dispose()

      // Resolution falls back to 0 when the metadata is missing or malformed.
      Image(path, newImage, resolution.getOrElse(0))
    }
  }

  /**
   * The per-page struct that transformUDF is expected to return: the image plus an exception
   * message string.
   */
  protected def outputDataType: StructType = new StructType()
    .add($(outputCol), Image.columnSchema)
    .add("exception", StringType)

  // Pixel sizes in the standard metadata are in millimetres; converted to dots per inch
  def imageResolution(imageReader: ImageReader, index: Int): Try[Int] = {
    Try {
      val meta = imageReader.getImageMetadata(index)
      val root = meta.getAsTree("javax_imageio_1.0").asInstanceOf[IIOMetadataNode]

      val dimension = root
        .getElementsByTagName("Dimension")
        .item(0)
        .asInstanceOf[IIOMetadataNode]

      val dpcWidth = dimension.getElementsByTagName("HorizontalPixelSize").item(0)
      val dpcHeight = dimension.getElementsByTagName("VerticalPixelSize").item(0)
      // Reads the first attribute of the node. For example, 0.0847 mm gives 25.4 / 0.0847 ≈ 299.9.
      // Any missing node or unparsable value makes the whole Try a Failure.
      val dpiWidth = 25.4f / dpcWidth.getAttributes.item(0).getNodeValue.toFloat
      val dpiHeight = 25.4f / dpcHeight.getAttributes.item(0).getNodeValue.toFloat
      // The larger axis wins, and toInt truncates, so 0.0847 × 0.1693 mm reports 299 rather than
      // about 150.
      math.max(dpiWidth, dpiHeight).toInt
    }
  }

}
