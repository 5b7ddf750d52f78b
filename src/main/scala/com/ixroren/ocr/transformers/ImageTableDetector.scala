package com.ixroren.ocr.transformers

import java.awt.image.{BufferedImage, DataBufferByte}

import org.apache.spark.ml.param._
import org.apache.spark.ml.util.{DefaultParamsReadable, Identifiable}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types.{StructField, StructType}
import com.ixroren.nlp.{HasFeatures, ParamsAndFeaturesReadable}
import com.ixroren.ml.onnx.ReadOnnxModel
import com.ixroren.nlp.HasPretrained
import com.ixroren.ocr.schema.Coordinate
import com.ixroren.ocr.transformers.detectors.BaseImageOnnxDetector
import org.slf4j.LoggerFactory

/** Image Table Detector for OCR
  *
  * Detects bounding boxes for tables in input image.
  *
  * Pretrained models can be loaded with `pretrained` of the companion object:
  * {{{
  * val detector = ImageTableDetector.pretrained()
  *   .setInputCol("image")
  *   .setOutputCol("table_regions")
  * }}}
  * The default model is `"general_model_table_detection_v2"`, if no name is
  * provided.
  *
  * ==Example==
  * {{{
  * import spark.implicits._
  * import com.ixroren.ocr.transformers.ImageTableDetector
  * import com.ixroren.ocr.OcrContext.implicits._
  *
  * val imagePath = "path/to/image/dataset/data.pdf"
  * val imageDf = spark.read.format("image").load(imagePath)
  *
  * val pdfToImage = PdfToImage()
  *   .setInputCol("content")
  *   .setOutputCol("image")
  *
  * val imageTableDetector = ImageTableDetector.pretrained()
  *  .setInputCol("image")
  *  .setOutputCol("table_regions")
  *
  * val pipeline = new Pipeline().setStages(Array(
  *   pdfToImage,
  *   imageTableDetector,
  * ))
  *
  * val results = pipeline.fit(imageDf).transform(imageDf).cache()
  *}}}
  *
  * @param uid required uid for storing annotator to disk
  * @groupname anno Annotator types
  * @groupdesc anno Required input and expected output annotator types
  * @groupname Ungrouped Members
  * @groupname param Parameters
  * @groupname setParam Parameter setters
  * @groupname getParam Parameter getters
  * @groupname Ungrouped Members
  * @groupprio param  1
  * @groupprio anno  2
  * @groupprio Ungrouped 3
  * @groupprio setParam  4
  * @groupprio getParam  5
  * @groupdesc param A list of (hyper-)parameter keys this annotator can take. Users can set      and get the parameter values through setters and getters, respectively.
  */
class ImageTableDetector(override val uid: String)
  extends BaseImageOnnxDetector
    with HasFeatures {

  def this() = this(Identifiable.randomUID("IMAGE_TABLE_DETECTOR"))

  val caseSensitive = new BooleanParam(this, "caseSensitive", "Dummy param to keep compatibility with saved pretrained model")
  val applyCorrection = new BooleanParam(this, "applyCorrection", "Apply boundaries correction")

  def setApplyCorrection(value: Boolean): this.type = set(applyCorrection, value)

  setDefault(
    scoreThreshold -> 0.9,
    inputCol -> "image",
    outputCol -> "table_regions",
    labels -> Array("table"),
    outputLabels -> Array("table"),
    applyCorrection -> false
  )

  override def copy(extra: ParamMap): ImageTableDetector = defaultCopy(extra)

  override def transformSchema(schema: StructType): StructType = {
    // The column is declared non-nullable.
    schema.add(StructField($(outputCol), Coordinate.coordinatesType, nullable = false))
  }

  // Correction ----------------------------------------------------------------
  private val logger = LoggerFactory.getLogger("ImageTableDetector")

  def isCorrectBound(grayscaledImg: Array[Array[Float]], bound: Int, isRow: Boolean = true): Boolean = {
    def maxValue(xs: Array[Float]): Float = {
      if (xs.isEmpty) Float.MinValue
      else {
        val restMax = maxValue(xs.tail)
        if (xs.head > restMax) xs.head else restMax
      }
    }

    def minValue(xs: Array[Float]): Float = {
      if (xs.isEmpty) Float.MaxValue
      else {
        val restMin = minValue(xs.tail)
        if (xs.head < restMin) xs.head else restMin
      }
    }

    var row = {
      // With isRow, this takes image row `bound` across all columns. Otherwise it takes column
      // `bound` down all rows.
      if (isRow) sliceImageArray(grayscaledImg, 0, grayscaledImg(0).length, bound, bound)(0)
      else sliceImageArray(grayscaledImg, bound, bound, 0, grayscaledImg.length).map(x => x(0))
    }
    val max = maxValue(row)
    val min = minValue(row)
    var dif = max - min
    // A flat line would divide by zero. With a range of 1 it normalises to all zeros instead.
    if (dif == 0) dif = 1f
    row = row.map(x => (x - min) / dif)
    // Pixels above 90% of the line's range become 1 and the rest 0. For example, [10, 250, 250,
    // 10] gives min 10 and range 240, so it becomes [0, 1, 1, 0]: two transitions, which passes.
    row = row.map(x => if (x > 0.9) 1f else 0f)
    // Count value transitions along the line; a clean bound has few of them
    var res = Array.empty[Float]
    var prev = row(0)
    for (i <- 1 until row.length) {
      val curr = row(i)
      res = res :+ Math.abs(curr - prev)
      prev = curr
    }
    // A line passes with at most two changes between dark and light. A uniform line has none, so
    // it always passes.
    res.sum < 3
  }

  def lookBound(grayscaledImg: Array[Array[Float]], initBound: Int, step: Int = 1, isRow: Boolean = true): Int = {
    var i = initBound
    try {
      while (!isCorrectBound(grayscaledImg, i, isRow)) i += step
    } catch {
      case _: Throwable =>
        // Walking past the image edge makes the slice empty, and indexing it throws. Returning
        // initBound then signals that this direction found nothing.
        return initBound
    }
    // The result is one step beyond the first line that passes, not that line itself.
    i + step
  }

  def correctBound(grayscaledImg: Array[Array[Float]],
                   initBound: Int,
                   step: Int = 1,
                   isRow: Boolean = true): Int = {
    var bound = initBound
    if (!isCorrectBound(grayscaledImg, initBound, isRow)) {
      val forwardBound = lookBound(grayscaledImg, initBound, step, isRow)
      val backwardBound = lookBound(grayscaledImg, initBound, -step, isRow)
      val forwardDistance = Math.abs(forwardBound - initBound)
      val backwardDistance = Math.abs(backwardBound - initBound)
      // A distance of zero means that direction failed. If both fail, the bound stays at
      // initBound.
      if (forwardDistance == 0) {
        if (backwardDistance != 0) bound = backwardBound
      }
      else if (backwardDistance == 0) {
        bound = forwardBound
      }
      else if (forwardDistance < backwardDistance) {
        bound = forwardBound
      }
      else {
        bound = backwardBound
      }
      logger.info(s"Modified boundary $initBound -> $bound")
    }
    bound
  }

  def sliceImageArray(image: Array[Array[Float]], start_w: Int, finish_w: Int, start_h: Int, finish_h: Int): Array[Array[Float]] = {
    // Both ends are inclusive. slice clamps indices past the end, so passing a full length is
    // harmless.
    var res = image.slice(start_h, finish_h + 1)
    res = res.map(x => x.slice(start_w, finish_w + 1))
    res
  }

  def correctDetectedTables(grayscaledImg: Array[Array[Float]], bounds: Array[Float]): Array[Float] = {
    var res = Array.empty[Float]
    val initBounds = bounds.map(_.toInt)
    // Bounds are ordered x1, y1, x2, y2. The sliced arrays keep full-image indices on the searched
    // axis, so the corrected values are in image coordinates. Each search only looks at the span
    // between the opposite bounds.
    var bound = correctBound(sliceImageArray(grayscaledImg, 0, grayscaledImg(0).length, initBounds(1), initBounds(3)), initBounds(0), -1, isRow = false)
    res = res :+ bound.toFloat
    bound = correctBound(sliceImageArray(grayscaledImg, initBounds(0), initBounds(2), 0, grayscaledImg.length), initBounds(1), -1, isRow = true)
    res = res :+ bound.toFloat
    bound = correctBound(sliceImageArray(grayscaledImg, 0, grayscaledImg(0).length, initBounds(1), initBounds(3)), initBounds(2), 1, isRow = false)
    res = res :+ bound.toFloat
    bound = correctBound(sliceImageArray(grayscaledImg, initBounds(0), initBounds(2), 0, grayscaledImg.length), initBounds(3), 1, isRow = true)
    res = res :+ bound.toFloat
    res
  }

  // Correction -----------------------------------------------------------------

  override def detectObjects(image: BufferedImage, scoreThreshold: Double = 0.5): Array[Coordinate] = {
    val initRes = super.detectObjects(image, scoreThreshold)
    // Correction is off by default, so the model's boxes are returned unchanged.
    if (getOrDefault(applyCorrection)) {
      var res = Array.empty[Coordinate]
      for (r <- initRes) {
        val shape_width = image.getWidth()
        val shape_height = image.getHeight()
        val grayImage = convertToGrayScale(image)
        // The mask turns signed bytes into 0..255.
        val grayData = grayImage.getData.getDataBuffer.asInstanceOf[DataBufferByte].getData.map(_ & 0xff).map(_.toFloat)
        // The rows are cut on the assumption of one byte per pixel, stored row after row with no
        // padding.
        val imgData = (0 to shape_height - 1).map(x => grayData.slice(x * shape_width, (x + 1) * shape_width))
        // A table reaching the image edge is bounded by the last row or column.
        val corrected = correctDetectedTables(imgData.toArray, Array(r.x, r.y,
          math.min(r.x + r.width, shape_width - 1), math.min(r.y + r.height, shape_height - 1)))
        // Width and height are rebuilt from the corrected corners.
        res = res :+ Coordinate(r.index, r.page, corrected(0), corrected(1), corrected(2) - corrected(0), corrected(3) - corrected(1), r.score, r.label)
      }
      res
    } else {
      initRes
    }
  }

}

trait ReadImageTableDetectorModel extends ReadOnnxModel[ImageTableDetector] {
  this: ParamsAndFeaturesReadable[ImageTableDetector] =>
  addReader((instance, path, spark) => readOnnx(instance, path, spark))

  def loadOnnxModel(folder: String, spark: SparkSession): ImageTableDetector = {
    new ImageTableDetector().setOnnxModel(spark, folder)
  }
}

trait ReadableImageTableDetector extends ParamsAndFeaturesReadable[ImageTableDetector] with HasPretrained[ImageTableDetector] {
  override val defaultModelName = Some("general_model_table_detection_v2")
  override val defaultLang = "en"
  override lazy val defaultLoc = "clinical/ocr/"
}

/** Table Detection */
object ImageTableDetector extends DefaultParamsReadable[ImageTableDetector] with ReadableImageTableDetector with ReadImageTableDetectorModel with Serializable
