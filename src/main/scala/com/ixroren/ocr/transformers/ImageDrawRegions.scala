/*
 * Draws each row's regions onto a copy of that row's image and returns the annotated image
 * together with a running error text. The transform method makes sure an "exception" column exists
 * and passes the image, the regions and that text to the UDF. The UDF returns one (image, error)
 * struct per row, and its fields are spread into top-level columns. A failure or a null input
 * yields a null image with the error text carried forward instead of stopping the job.
 */
package com.ixroren.ocr.transformers

import java.awt.{BasicStroke, Color, Font, Rectangle}

import com.ixroren.license.Licensed
import com.ixroren.license.scopes.Scopes
import com.ixroren.ocr.ImageProcessing
import com.ixroren.ocr.schema.{Coordinate, Image}
import com.ixroren.ocr.transformers.param.ColorParam
import org.apache.spark.ml.param.{BooleanParam, IntParam, Param, ParamMap}
import org.apache.spark.ml.util.{DefaultParamsReadable, Identifiable}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, Dataset, Row}

import scala.util.{Failure, Success, Try}
import java.awt.geom.{AffineTransform, Path2D}

/** Draws rectangle areas on image.
  **/

class ImageDrawRegions(override val uid: String) extends ImageTransformer with ImageProcessing with Licensed {
  def this() = this(Identifiable.randomUID("IMAGE_DRAW_REGIONS"))

  /**
   * Sets both the stroke width and how far each label sits above its region's y coordinate.
   */
  final val lineWidth =
    new IntParam(this, "lineWidth", "Line width for draw rectangles.")

  final val inputRegionsCol =
    new Param[String](this, "inputRegionsCol", "Input column which contain regions.")

  final val originCol = new Param[String](
    this,
    "originCol",
    "Input column name with original path of file.")

  final val rectColor =
    new ColorParam(this, "rectColor", "Color of Filled/Line for draw rectangles.")

  final val filledRect = new BooleanParam(this, "filledRect", "Enable/Disable Filling Rectangle.")

  final val rotated = new BooleanParam(this, "rotated", "Draw rotated rectangle.")

  final val fontSize = new IntParam(this, "fontSize", "Font size.")

  setDefault(
    inputCol -> "image",
    outputCol -> "image_with_regions",
    inputRegionsCol -> "region",
    lineWidth -> 4,
    originCol -> "path",
    rectColor -> Color.BLACK,
    filledRect -> false,
    rotated -> false,
    fontSize -> 12)

  /** Line width for draw regions
    *
    * @group setParam
    **/
  def setLineWidth(value: Int): this.type = set(lineWidth, value)

  /** Input column which contain regions.
    *
    * @group setParam
    **/
  def setInputRegionsCol(value: String): this.type = set(inputRegionsCol, value)

  def setOriginCol(value: String): this.type = set(originCol, value)

  /** Color of Filled/Line for draw rectangles.
    *
    * @group setParam
    **/
  def setRectColor(value: Color): this.type = set(rectColor, value)

  /** Enable fill rectangle
    *
    * @group setParam
    **/
  def setFilledRect(value: Boolean): this.type = set(filledRect, value)

  /** Draw rotated rectangle
    *
    * @group setParam
    **/
  def setRotated(value: Boolean): this.type = set(rotated, value)

  def setFontSize(value: Int): this.type = set(fontSize, value)

  override def transform(df: Dataset[_]): DataFrame = {
    checkValidScopeAndEnvironment(Scopes.ocrInference, Some(df.sparkSession))
    validateInputCol(df.schema, $(inputCol), Image.columnSchema)
    // Adds an empty "exception" column when the input has none, so the UDF always has text to
    // append to.
    val dfWithException = Some(df)
      .filter(_ => df.columns.contains("exception"))
      .getOrElse(df.withColumn("exception", lit("")))
    // Wraps the single result struct in an array so that explode gives exactly one output row per
    // input row.
    val resultArray = array(transformUDF(
      df.col($(inputCol)),
      df.col($(inputRegionsCol)),
      col("exception")))
    // The updated error text comes back inside the result struct, so the old column is dropped to
    // avoid keeping two copies.
    val selectCols = dfWithException.columns.filterNot(c => c == "exception")
    val tmpCol = "tmp_result"
    dfWithException
      .withColumn(tmpCol, explode(resultArray))
      .select(selectCols.map(c => col(c)) :+ col(tmpCol + ".*"): _*)
  }

  override def transformUDF: UserDefinedFunction = udf(
    (input: Row, regions: Seq[Row], exception: String) => {
      logInfo("Run Draw Regions")
      // Any exception while drawing is caught here and turned into error text by the match below.
      Try {
        // Read image
        val image = Image.apply(input)
        val inputImage = image.getAsBufferedImage

        // Create graphics context
        val graphics = inputImage.createGraphics
        // Colour, stroke and font are set once and apply to every region of this image.
        graphics.setColor($(rectColor))
        graphics.setStroke(new BasicStroke($(lineWidth)))
        graphics.setFont(new Font("SansSerif", Font.PLAIN, $(fontSize)))

        // Process regions
        regions.foreach(region => {
          val rect = Coordinate.fromRow(region)

          // Draw rectangle
          val coords = (rect.x.toInt, rect.y.toInt, rect.width.toInt, rect.height.toInt)
          val text = s"${rect.label}:${rect.score}"
          // When filledRect is false the option is non-empty and an outline is drawn. When it is
          // true the option is empty and getOrElse fills an axis-aligned box, so rotated never
          // applies to filled rectangles.
          Option($(filledRect)).filterNot(i => i).map(_ => {
            if ($(rotated)) {
              // In rotated mode x and y are treated as the centre. For example, x=100, y=50, w=40,
              // h=20 gives a box whose corner is at (80, 40).
              val rectangle = new Rectangle(
                rect.x.toInt - rect.width.toInt / 2,
                rect.y.toInt - rect.height.toInt / 2,
                rect.width.toInt,
                rect.height.toInt)
              val path = new Path2D.Double
              path.append(rectangle, false)
              val t = new AffineTransform()
              // Turns the outline by angle degrees around the box centre.
              t.rotate(Math.toRadians(rect.angle), rectangle.getCenterX, rectangle.getCenterY)
              path.transform(t)
              graphics.draw(path)
            } else graphics.drawRect(coords._1, coords._2, coords._3, coords._4)

          }).getOrElse(graphics.fillRect(coords._1, coords._2, coords._3, coords._4))
          // The label is skipped only when the text is exactly "0:0.0". Otherwise it is drawn with
          // its baseline lineWidth pixels above y, so y=50 with the default width 4 gives a
          // baseline of 46.
          if (text != "0:0.0")
            graphics.drawString(text, coords._1, coords._2 - $(lineWidth))
        })

        graphics.dispose()
        Image(image.origin, inputImage)
      } match {
        // A null input row gives a null image and leaves the error text unchanged.
        case Failure(_) if input == null => (null, exception)
        // Appends this transformer's uid and the failure message to any earlier error text.
        case Failure(e) => (null, exception + s"$uid: ${e.getMessage}")
        case Success(value) if value == null =>
          (null, exception + s"$uid: Error during drawing regions.")
        case Success(value) => (value, exception)
      }
    }, outputDataType)

  override def copy(extra: ParamMap): ImageDrawRegions = defaultCopy(extra)

}

object ImageDrawRegions extends DefaultParamsReadable[ImageDrawRegions] with Serializable {
  override def load(path: String): ImageDrawRegions = super.load(path)
}
