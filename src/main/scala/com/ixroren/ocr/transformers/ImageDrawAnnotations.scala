/*
 * Draws recognized text regions onto images as a Spark ML transformer. transform makes sure an
 * "exception" column exists and then runs transformUDF on each row's image, region annotations and
 * exception text. It expands the returned struct back into top-level columns. Inside the UDF,
 * annotations that share a rectangle are merged, each rectangle is outlined or filled, and a
 * "text:confidence" label is written above it. Failures leave the image null and add a message to
 * the exception text instead of failing the job.
 */
package com.ixroren.ocr.transformers

import com.ixroren.license.Licensed
import java.awt.{BasicStroke, Color, Font}

import com.ixroren.nlp.Annotation
import com.ixroren.ocr.ImageProcessing
import com.ixroren.ocr.schema.Image
import com.ixroren.ocr.transformers.param.ColorParam
import org.apache.spark.ml.param.{BooleanParam, IntParam, Param, ParamMap}
import org.apache.spark.ml.util.{DefaultParamsReadable, Identifiable}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.{array, col, explode, lit, udf}
import org.apache.spark.sql.{DataFrame, Dataset, Row}

import scala.util.{Failure, Success, Try}

/**
  * Draw recognized text on Image
  */
class ImageDrawAnnotations(override val uid: String) extends ImageTransformer
  with ImageProcessing
  with Licensed {

  /**
   * The generated uid carries the IMAGE_DRAW_CHUNKS prefix, and error messages from the UDF start
   * with this uid.
   */
  def this() = this(Identifiable.randomUID("IMAGE_DRAW_CHUNKS"))

  /**
   * Sets the stroke width, and the label is also raised by this many pixels above the rectangle.
   */
  final val lineWidth = new IntParam(this, "lineWidth", "Line width for draw rectangles.")
  final val inputChunksCol = new Param[String](this, "inputChunksCol", "Input column which contain regions.")
  final val originCol = new Param[String](this, "originCol", "Input column name with original path of file.")
  final val rectColor = new ColorParam(this, "rectColor", "Color of Filled/Line for draw rectangles.")
  final val filledRect: BooleanParam = new BooleanParam(this, "filledRect", "Enable/Disable Filling Rectangle.")
  final val fontSize = new IntParam(this, "fontSize", "Font size.")

  setDefault(
    inputCol -> "image",
    outputCol -> "image_with_chunks",
    inputChunksCol -> "region",
    lineWidth -> 1,
    originCol -> "path",
    rectColor -> Color.BLACK,
    filledRect -> false,
    fontSize -> 12
  )

  def setLineWidth(value: Int): this.type = set(lineWidth, value)

  def setInputChunksCol(value: String): this.type = set(inputChunksCol, value)

  def setOriginCol(value: String): this.type = set(originCol, value)

  def setRectColor(value: Color): this.type = set(rectColor, value)

  def setFilledRect(value: Boolean): this.type = set(filledRect, value)

  def setFontSize(value: Int): this.type = set(fontSize, value)

  override def transform(df: Dataset[_]): DataFrame = {
    validateInputCol(df.schema, $(inputCol), Image.columnSchema)

    val dfWithException =
      // Adds an empty exception column when there is none, so the UDF always gets a string to
      // append errors to.
      Some(df).filter(_ => df.columns.contains("exception")).getOrElse(df.withColumn("exception", lit("")))

    // The old exception column is left out because the expanded result brings its own exception
    // field, and keeping both would duplicate the name.
    val selCols = dfWithException.columns.filterNot(_ == "exception") :+ "tmp_result.*"

    dfWithException
      .withColumn("tmp_result", explode(array(transformUDF(df.col($(inputCol)), df.col($(inputChunksCol)), col("exception")))))
      .select(selCols.map(col): _*)

  }

  override def transformUDF: UserDefinedFunction = udf(
    (input: Row, regions: Seq[Row], exception: String) => {

      logInfo("Run Draw Chunks")
      Try {
        val image = Image(input)
        val inputImage = image.getAsBufferedImage

        val graphics = inputImage.createGraphics()
        graphics.setColor($(rectColor))
        graphics.setStroke(new BasicStroke($(lineWidth)))
        graphics.setFont(new Font("SansSerif", Font.PLAIN, $(fontSize)))

        // Group annotations by their rectangle: joined text and average confidence per region
        val annotations = regions
          .map { annRow =>
            // Any missing x, y, width or height key, or a value that is not an integer, throws
            // inside the Try and becomes an exception message.
            val annotation = Annotation(annRow)
            val rect = (
              annotation.metadata.get("x").get.toInt,
              annotation.metadata.get("y").get.toInt,
              annotation.metadata.get("width").get.toInt,
              annotation.metadata.get("height").get.toInt
            )
            (annotation, rect)
          }
          .groupBy(x => x._2)
          .map(x =>
            (
              x._1,
              x._2.map(p => p._1.result).mkString(""),
              x._2.foldLeft(0)((matchResult, r) => {
                // Confidence must parse as an integer, and the average uses integer division, so
                // confidences 90 and 85 give 175/2 = 87.
                matchResult + r._1.metadata.getOrElse("confidence", "0").toInt
              }) / x._2.size
            )
          )

        /* Draw Regions */
        for ((rect, text, confidence) <- annotations) {
          // Pieces that share a rectangle are joined with no separator, so "ab" and "c" at 87 give
          // the label "abc:87".
          val annotation = text + ":" + confidence

          // When filledRect is false the rectangle is only outlined; when it is true, fillRect
          // paints it solid.
          Option($(filledRect))
            .filterNot(identity)
            .map(_ => graphics.drawRect(rect._1, rect._2, rect._3, rect._4))
            .getOrElse(graphics.fillRect(rect._1, rect._2, rect._3, rect._4))

          if (text != "0:0.0") {
            // With y = 100 and lineWidth 2, the label baseline sits at 98, just above the top
            // edge.
            graphics.drawString(annotation, rect._1, rect._2 - $(lineWidth))
          }
        }
        // Releases the Graphics2D before inputImage is wrapped into the result image.
        graphics.dispose
        Image(image.origin, inputImage)
      } match {
        // A null input row yields a null image and passes the exception text through with nothing
        // added.
        case Failure(_) if (input == null) =>
          (null, exception)
        // Any other failure appends the uid and the error message to the existing exception text.
        case Failure(e) =>
          (null, exception + s"$uid: ${e.getMessage}")
        case Success(value) if (value == null) =>
          (null, exception + s"$uid: Error during drawing regions.")
        case Success(value) =>
          (value, exception)
      }
    },
    outputDataType
  )

  override def copy(extra: ParamMap): ImageDrawAnnotations = defaultCopy(extra)

}

object ImageDrawAnnotations extends DefaultParamsReadable[ImageDrawAnnotations] with Serializable {
  override def load(path: String): ImageDrawAnnotations = super.load(path)
}
