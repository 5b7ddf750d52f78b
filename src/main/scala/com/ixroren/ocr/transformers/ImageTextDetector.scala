/*
 * Finds text regions in an image with an ONNX model. The image is resized to the configured shape,
 * normalized, split into planar channels and run through a new session. The model's output holds
 * paired text and link scores at half the input resolution. Those scores are thresholded into a
 * binary map and split into connected components. Each component is grown, fitted with a
 * minimum-area rotated rectangle and scaled back to the original image's coordinates. The
 * companion object registers an ONNX reader next to its param readers, so a saved folder restores
 * the model together with its params.
 */
package com.ixroren.ocr.transformers

import ai.onnxruntime.OnnxTensor
import com.ixroren.ml.onnx.ReadOnnxModel
import com.ixroren.nlp.{HasPretrained, ParamsAndFeaturesReadable}
import com.ixroren.ocr.ImageType
import com.ixroren.ocr.schema.Coordinate
import com.ixroren.ocr.transformers.detectors.BaseImageOnnxDetector
import org.apache.spark.ml.param.{DoubleParam, IntParam, ParamMap}
import org.apache.spark.ml.util.{DefaultParamsReadable, Identifiable}
import org.apache.spark.sql.SparkSession
import org.bytedeco.javacpp.{DoublePointer, IntPointer}

import java.awt.image.{BufferedImage, DataBufferByte}
import java.nio.FloatBuffer
import scala.collection.JavaConverters._
import org.bytedeco.opencv.global.{opencv_core, opencv_imgproc}
import org.bytedeco.opencv.opencv_core.{Mat, MatVector, Rect, Scalar, Size}
import org.bytedeco.javacv.Java2DFrameUtils

/** Text detection model
  *
  * ==Example==
  * {{{
  * val imageTextDetector = new ImageTextDetector()
  *   .setInputCol("image")
  *   .setOutputCol("text_regions")
  *   .setWidth(500)
  *   .setScoreThreshold(0.5)
  * }}}
  */
class ImageTextDetector(override val uid: String) extends BaseImageOnnxDetector {

  /**
   * Builds a fresh uid with the given prefix, which Spark needs for no-argument instantiation and
   * reading.
   */
  def this() = {
    this(Identifiable.randomUID("IMAGE_TEXT_DETECTOR"))
  }

  /** Height of the input shape (Default: `0`, the image's height is used)
    * @group param
    */
  val height = new IntParam(this, "height", "Height of the input shape")

  /** Width of the input shape (Default: `0`, the image's width is used)
    * @group param
    */
  val width = new IntParam(this, "width", "Width of the input shape")

  /** Size threshold for text detection (Default: `5`)
    * @group param
    */
  val sizeThreshold = new IntParam(this, "sizeThreshold", "Size threshold for detected text")

  /** Text confidence score threshold (Default: `0.4`)
    * @group param
    */
  val textThreshold = new DoubleParam(this, "textThreshold", "Text threshold")

  /** Link confidence score threshold (Default: `0.4`)
    * @group param
    */
  val linkThreshold = new DoubleParam(this, "linkThreshold", "Link threshold")

  // Width and height of 0 are the "use the image's size" sentinels checked in detectObjects; the
  // Float literals for the thresholds are widened to Double by the DoubleParam.
  setDefault(
    scoreThreshold -> 0.9,
    sizeThreshold -> 5,
    textThreshold -> 0.4f,
    linkThreshold -> 0.4f,
    width -> 0, // 0: use the image's width
    height -> 0, // 0: use the image's height
    inputCol -> "image",
    outputCol -> "text_regions",
    outputLabels -> Array("0"))

  override def copy(extra: ParamMap): ImageTextDetector = defaultCopy(extra)

  /** @group setParam
    */
  def setScoreThreshold(value: Double): this.type = set(scoreThreshold, value)

  /** @group setParam
    */
  def setLinkThreshold(value: Double): this.type = set(linkThreshold, value)

  /** @group setParam
    */
  def setTextThreshold(value: Double): this.type = set(textThreshold, value)

  /** @group setParam
    */
  def setSizeThreshold(value: Int): this.type = set(sizeThreshold, value)

  /** @group setParam
    */
  def setWidth(value: Int): this.type = set(width, value)

  /** @group setParam
    */
  def setHeight(value: Int): this.type = set(height, value)

  /** Detect objects in image
    *
    * @param image
    *   input image
    * @param scoreThreshold
    *   Minimal score threshold
    * @return
    *   Array of detected objects [[Coordinate]]
    */
  override def detectObjects(image: BufferedImage, scoreThreshold: Double = 0.5): Array[Coordinate] = {
    // Calculate height and width to the supported model sizing
    val shapeHeight = if ($(height) != 0) $(height) else image.getHeight
    // Example: a 1000x800 image with width 500 and height 0 gives a 500-wide, 800-high shape, so
    // SCALE_W below is 2.0 and SCALE_H is 1.0.
    val shapeWidth = if ($(width) != 0) $(width) else image.getWidth
    // NCHW order: one batch of three channels, which the planar reordering below must match
    // element for element.
    val dimensions: Array[Long] = Array(1, 3, shapeHeight, shapeWidth)
    // A new ONNX session is created on every call, and closed once the model has run.
    val (sess, env) = createOnnxSession()
    val names = sess.getOutputNames.asScala.toList
    val SCALE_W = image.getWidth.toFloat / shapeWidth.toFloat
    val SCALE_H = image.getHeight.toFloat / shapeHeight.toFloat

    // resize and Normalize Image
    val img = reScaleImage(image, shapeWidth, shapeHeight, ImageType.TYPE_3BYTE_BGR)

    // TYPE_3BYTE_BGR stores one interleaved byte triple per pixel; masking with 0xff turns Java's
    // signed bytes into 0..255 before the float conversion.
    val imgData = img.getData.getDataBuffer.asInstanceOf[DataBufferByte].getData
    val imgData_int = imgData.map(x => x & 0xff)
    var imgData_float = imgData_int.map(_.toFloat)
    imgData_float = Mmcv.imnormalize(imgData_float, mean, std, to_rgb = true)

    // Get batch which has RRR GG BB
    val firstChannel = imgData_float.zipWithIndex
      .collect { case (a, i) if (i + 1) % 3 == 1 => a }
    val secondChannel = imgData_float.zipWithIndex
      .collect { case (a, i) if (i + 1) % 3 == 2 => a }
    val thirdChannel = imgData_float.zipWithIndex
      .collect { case (a, i) if (i + 1) % 3 == 0 => a }
    // Turns interleaved data into planes: pixels a and b stored as a0 a1 a2 b0 b1 b2 become a0 b0
    // a1 b1 a2 b2, the layout the [1, 3, H, W] tensor expects.
    imgData_float = firstChannel ++ secondChannel ++ thirdChannel

    val buf = FloatBuffer.wrap(imgData_float)
    // The buffer length must equal 3 * shapeHeight * shapeWidth, or tensor creation fails.
    val inp = OnnxTensor.createTensor(env, buf, dimensions)

    // The model's input is bound by the literal name "input"; only the first output name is read
    // afterwards.
    val result = sess
      .run(Map("input" -> inp).asJava)

    // Get text and Link map
    val resultArray =
      // The output is read as interleaved (text, link) float pairs covering (shapeWidth / 2) *
      // (shapeHeight / 2) pixels.
      result.get(names(0)).get.asInstanceOf[OnnxTensor].getFloatBuffer.array()
    // The scores are copied out above, so the native tensors and session can go.
    result.close()
    inp.close()
    sess.close()
    // grouped(2) yields one pair per pixel; transposing gives two lists, index 0 holding every
    // text score and index 1 every link score.
    val textAndLinks = resultArray.grouped(2).toList.transpose
    val textScoreImage = new BufferedImage(shapeWidth / 2, shapeHeight / 2, BufferedImage.TYPE_BYTE_GRAY)
    val raster = textScoreImage.getRaster
    // Scales the text scores to 0..255 in a gray image, which is later cropped per component to
    // measure confidence.
    raster.setPixels(0, 0, shapeWidth / 2, shapeHeight / 2, textAndLinks(0).map(_ * 255).toArray)

    val textScoreMat = Java2DFrameUtils.toMat(textScoreImage)

    // A pixel is foreground when either score passes its threshold. Example: text 0.6 and link 0.5
    // sum to 510, capped to 255; text 0.3 and link 0.2 give 0.
    val score = resultArray
      .grouped(2)
      .map(fs => {
        val t = if (fs(0) > $(textThreshold)) 255 else 0
        val l = if (fs(1) > $(linkThreshold)) 255 else 0
        l + t
      })
      .map(i => if (i > 255) 255 else i)
      .toArray

    val scoreImage = new BufferedImage(shapeWidth / 2, shapeHeight / 2, BufferedImage.TYPE_BYTE_GRAY)
    val scoreRaster = scoreImage.getRaster
    scoreRaster.setPixels(0, 0, shapeWidth / 2, shapeHeight / 2, score)

    val matImage = Java2DFrameUtils.toMat(scoreImage)

    val labeled = new Mat(matImage.size(), matImage.`type`())
    val rectComponents = Mat.zeros(new Size(0, 0), opencv_core.CV_32S).asMat()
    val centComponents = Mat.zeros(new Size(0, 0), opencv_core.CV_32S).asMat()
    // Uses 4-connectivity; label 0 is the background, and each stats row holds x, y, width, height
    // and area for one label.
    opencv_imgproc.connectedComponentsWithStats(
      matImage,
      labeled,
      rectComponents,
      centComponents,
      4,
      opencv_core.CV_32S)

    val img_w = shapeWidth / 2
    val img_h = shapeHeight / 2

    // Starts at 1 to skip the background. A component survives the filter below only when its area
    // exceeds sizeThreshold and its confidence exceeds the scoreThreshold argument.
    val coordinates = (1 until rectComponents.rows())
      .map { i =>
        val box = (rectComponents).row(i)
        val x = box
          .col(0)
          .data
          .getInt(0)
        val y = box
          .col(1)
          .data
          .getInt(0)
        val w = box
          .col(2)
          .data
          .getInt(0)
        val h = box
          .col(3)
          .data
          .getInt(0)
        val size = box
          .col(4)
          .data
          .getInt(0)

        // Crops the text-score map to the component's bounding box, so confidence is the peak text
        // score inside it.
        val componentTextScores = textScoreMat.apply(new Rect(x, y, w, h))

        val minVal = new DoublePointer(1)
        val maxVal = new DoublePointer(1)
        val minId = new IntPointer(1L)
        val maxId = new IntPointer(1L)

        opencv_core.minMaxIdx(componentTextScores, minVal, maxVal, minId, maxId, componentTextScores)

        // Divides by 255 to map the peak gray value back to the 0..1 score range.
        val confidence = maxVal.get(0) / 255

        // The ratio inside sqrt uses integer division. Example: w=20, h=10, size=150 gives
        // 150*10/200 = 7, sqrt 2.64 truncates to 2, so niter is 4; niterw is 4 and niterh is 2.
        val niter = math.sqrt(size * math.min(w, h) / (w * h)).toInt * 2
        val niterw = (w * 0.2).toInt
        val niterh = (h * 0.2).toInt

        val sx = math.max(x - niter, 0)
        val sy = math.max(y - niter, 0)
        val ex = math.min(x + w + niter + 1, img_w)
        val ey = math.min(y + h + niter + 1, img_h)

        // The mask marks only the pixels whose label equals this component's index i.
        val mask = new Mat(labeled.size(), labeled.`type`())
        val color = new Mat(1, 1, opencv_core.CV_32SC4, new Scalar(i.toDouble, i.toDouble, i.toDouble, 0.0))
        opencv_core.inRange(labeled, color, color, mask)

        // The kernel has 1 + niterh rows and 1 + niterw columns, about 20% of the box, so the
        // region grows to include its neighboring border pixels before contouring.
        opencv_imgproc.dilate(mask, mask, new Mat(1 + niterh, 1 + niterw, opencv_core.CV_8U, new Scalar(1f)))
        val contours = new MatVector()

        opencv_imgproc.findContours(
          mask,
          contours,
          opencv_imgproc.RETR_TREE,
          opencv_imgproc.CHAIN_APPROX_SIMPLE)

        // Only the first contour found is fitted.
        val contour = contours.get(0L)
        val rotatedRect = opencv_imgproc.minAreaRect(contour)
        val angle = Math.toRadians(rotatedRect.angle())

        // The rectangle is measured on the half-resolution map, so each value is doubled and
        // scaled by SCALE_W and SCALE_H. At angle 0, width becomes width * SCALE_W * 2 and height
        // becomes height * SCALE_H * 2.
        val coord = Coordinate(
          index = 0,
          page = 0,
          x = rotatedRect.center().x * SCALE_W * 2,
          y = rotatedRect.center().y * SCALE_H * 2,
          width = rotatedRect.size().width * Math
            .abs(Math.cos(angle) * SCALE_W + Math.sin(angle) * SCALE_H)
            .toFloat * 2,
          height = rotatedRect.size().height * Math
            .abs(Math.sin(angle) * SCALE_W + Math.cos(angle) * SCALE_H)
            .toFloat * 2,
          score = confidence.toFloat,
          label = "0",
          angle = rotatedRect.angle())
        (coord, size, confidence)
      }
      .filter(r => r._2 > $(sizeThreshold) && r._3 > scoreThreshold)
      .map(_._1)

    coordinates.toArray
  }
}

/**
 * The self-type lets this trait call addReader, which only a ParamsAndFeaturesReadable provides.
 */
trait ReadImageTextDetectorModel extends ReadOnnxModel[ImageTextDetector] {
  this: ParamsAndFeaturesReadable[ImageTextDetector] =>

  /**
   * Builds a default detector and loads the ONNX model found in the given folder.
   */
  def loadOnnxModel(folder: String, spark: SparkSession): ImageTextDetector = {
    new ImageTextDetector()
      .setOnnxModel(spark, folder)
  }
  // Registers readOnnx so that loading a saved instance also restores its ONNX model.
  addReader((instance, path, spark) => readOnnx(instance, path, spark))
}

/** Pretrained model settings for [[ImageTextDetector]]
  */
trait ReadableImageTextDetector
    extends ParamsAndFeaturesReadable[ImageTextDetector]
    with HasPretrained[ImageTextDetector] {
  /**
   * Defaults used when a pretrained model is requested without naming a model, language or
   * location.
   */
  override val defaultModelName = Some("text_detector_v1")
  override val defaultLang: String = "en"
  override lazy val defaultLoc: String = "clinical/ocr/"
}

/** This is the companion object of [[ImageTextDetector]]. Please refer to that class for the
  * documentation.
  */
object ImageTextDetector
    extends DefaultParamsReadable[ImageTextDetector]
    with ReadableImageTextDetector
    with ReadImageTextDetectorModel
    with Serializable
