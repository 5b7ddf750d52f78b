/*
 * Scores how noisy a grey-level image is and appends the scores as an array column next to the
 * existing columns. transform checks the input columns and passes the image column, plus either
 * the regions column or a null literal, to a UDF. The UDF decodes each image, builds a 256-bin
 * histogram of pixel bytes inside each rectangle, and reduces it to one number. The number is
 * either a bin ratio or a standard deviation, chosen by the method param when scoring runs.
 */
package com.ixroren.ocr.transformers

import java.awt.Rectangle

import com.ixroren.license.Licensed
import com.ixroren.ocr.{ImageProcessing, NoiseMethod}
import com.ixroren.ocr.schema.{Coordinate, Image}
import com.ixroren.ocr.transformers.param.HasInputValidator
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.{BooleanParam, Param, ParamMap}
import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import org.apache.spark.ml.util.{DefaultParamsReadable, DefaultParamsWritable, Identifiable}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.types.{ArrayType, DoubleType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset, Row, functions}
import com.ixroren.ocr.schema.Coordinate.coordinatesType

class ImageNoiseScorer(override val uid: String)
  extends Transformer
    with ImageProcessing
    with HasInputValidator
    with DefaultParamsWritable
    with HasInputCol
    with HasOutputCol
    with Licensed {

  def this() = this(Identifiable.randomUID("IMAGE_NOISE_SCORER"))

  override def copy(extra: ParamMap): ImageNoiseScorer = defaultCopy(extra)

  protected def outputDataType: DoubleType.type = DoubleType

  override def transformSchema(schema: StructType): StructType = {
    // The appended field is a non-nullable array of doubles, matching the UDF's return type.
    schema.add(StructField($(outputCol), ArrayType(outputDataType), false))
  }

  /** Method of computation noise score.
   * ratio : ratio between histogram bins,
   * otherwise standard deviation on histogram.
   * Default is ratio.
   */
  final val method = new Param[String](this, "method", "Method of computation noise score")
  final val inputRegionsCol = new Param[String](this, "inputRegionsCol", "Column which contain regions")
  final val byRegions = new BooleanParam(this, "byRegions", "Compute noise score by regions.")

  setDefault(
    outputCol -> "noisescores",
    inputCol -> "image",
    method -> NoiseMethod.RATIO,
    inputRegionsCol -> "region",
    byRegions -> true
  )

  def setMethod(value: String): this.type = set(method, value)

  def setInputRegionsCol(value: String): this.type = set(inputRegionsCol, value)

  def setByRegions(value: Boolean): this.type = set(byRegions, value)

  def setInputCol(value: String): this.type = set(inputCol, value)

  def setOutputCol(value: String): this.type = set(outputCol, value)

  /**
   * Pixels are read as one byte each, in row-major order, with the image width as the row stride,
   * so the rectangle is expected to lie within the image.
   */
  private def computeNoiseScore(image: java.awt.image.BufferedImage, r: Rectangle): Double = {

    val histogram = Array.fill[Int](256)(0)

    val imageData = image.getRaster.getDataBuffer
      .asInstanceOf[java.awt.image.DataBufferByte]
      .getData()

    for (i <- Range(r.x, r.x + r.width)) {
      for (j <- Range(r.y, r.y + r.height)) {
        val pixVal = imageData(j * image.getWidth + i)
        // A signed byte cannot index the histogram directly, so it is mapped into 0..255 first.
        val intVal =  signedByte2UnsignedInt(pixVal)
        assert(intVal <= 255)
        assert(intVal >= 0)
        histogram(intVal) += 1
      }
    }

    if ($(method) == NoiseMethod.RATIO) {
      val LIMIT = 10
      // Mid-tone pixel counts are divided by the counts in the 10 darkest and 10 brightest bins,
      // and the +1 keeps the divisor above zero. For example, 900 mid-tone pixels with 50 dark and
      // 49 bright gives 900/100 = 9.0.
      val denom = histogram.slice(0, LIMIT).sum +
                  histogram.takeRight(LIMIT).sum + 1
      val num = histogram.slice(LIMIT, histogram.length - LIMIT).sum

      num.toFloat / denom
    } else {

      // Only bins 0..127, the darker half of the range, enter the deviation.
      stdev(histogram.take(128))

    }
  }

  /**
   * This is the sample standard deviation of intensity, weighting each bin index by its count and
   * dividing by total count minus one.
   */
  def stdev(histogram: Array[Int]): Double = {
    val mean = histogramMean(histogram)
    Math.sqrt(histogram.zipWithIndex
      .map { case (x, i) => (i - mean) * (i - mean) * x }
      .sum / (histogram.sum.toDouble - 1))
  }

  /** Mean intensity of a histogram, 0 for an empty one.
   */
  private def histogramMean(hist: Seq[Int]): Double = {
    val mass = hist.zipWithIndex.map { case (count, i) => count * i }.sum
    val count = hist.sum
    if (count == 0) 0 else mass.toDouble / count
  }

  /**
   * Fields 2 to 5 are read as x, y, width and height floats and truncated to ints.
   */
  def rowToRectangle(row: Row): Rectangle = {
    new Rectangle(
      row.getAs[Float](2).toInt,
      row.getAs[Float](3).toInt,
      row.getAs[Float](4).toInt,
      row.getAs[Float](5).toInt)
  }

  protected def transformUDF: UserDefinedFunction = functions.udf(
    (input: Row, regions: Seq[Row]) => {
      val image = Image(input)
      val inputImage = image.getAsBufferedImage
      // Regions are null when byRegions is false, so the whole image gives a one-element score
      // array.
      if (regions == null) {
        Seq(computeNoiseScore(inputImage, new Rectangle(0, 0, image.width, image.height)))
      } else {
        regions.map(rectangle => computeNoiseScore(inputImage, rowToRectangle(rectangle)))
      }
    },
    ArrayType(outputDataType))

  override def transform(df: Dataset[_]): DataFrame = {

    validateInputCol(df.schema, $(inputCol), Image.columnSchema)

    // The regions column is only validated and read when scoring by regions.
    val column = if ($(byRegions)) {
      validateInputCol(df.schema, $(inputRegionsCol), coordinatesType)
      df.col($(inputRegionsCol))
    } else {
      functions.lit(null)
    }

    df.select(
      functions.col("*"),
      transformUDF(df.col($(inputCol)), column).as($(outputCol))
    )
  }

}

/**
 * The companion restores a saved scorer from its persisted params.
 */
object ImageNoiseScorer extends DefaultParamsReadable[ImageNoiseScorer] with Serializable {
  override def load(path: String): ImageNoiseScorer = super.load(path)
}
