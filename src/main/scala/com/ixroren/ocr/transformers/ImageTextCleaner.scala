/*
 * Masks an image so that only pixels near detected text remain, using an ONNX text-detection
 * model. transformImage rescales the input into a BGR buffer that keeps the aspect ratio,
 * normalizes it per channel and reorders it from interleaved to planar layout. It then runs a
 * session opened and closed within the same call. The model's paired scores become a
 * half-resolution mask, which is resized to the original size and dilated. Original pixels are
 * kept under the mask and everything else is set to white, then the result is converted to grey,
 * optionally median-blurred and binarized with Otsu. The companion traits load the model from a
 * folder and supply a default pretrained name.
 */
package com.ixroren.ocr.transformers

import ai.onnxruntime.OnnxTensor
import com.ixroren.ml.onnx.{HasOnnx, ReadOnnxModel, WriteOnnxModel}
import com.ixroren.nlp.{ParamsAndFeaturesReadable, ParamsAndFeaturesWritable}
import com.ixroren.nlp.HasPretrained
import com.ixroren.ocr.ImageProcessing
import java.awt.image.{BufferedImage, DataBufferByte, WritableRaster}
import org.apache.spark.ml.param._
import org.apache.spark.ml.util.{DefaultParamsReadable, Identifiable}
import org.apache.spark.sql.SparkSession
import org.bytedeco.opencv.global.{opencv_imgproc, opencv_core}
import org.bytedeco.opencv.opencv_core.{Mat, Scalar}
import org.bytedeco.javacv.Java2DFrameUtils
import java.nio.FloatBuffer
import scala.collection.JavaConverters._
import com.ixroren.ocr.ImageType

class ImageTextCleaner(override val uid: String)
    extends ImageTransformer
    with WriteOnnxModel
    with HasOnnx
    with ImageProcessing
    with ParamsAndFeaturesWritable {

  /**
   * Per-channel constants on the 0–255 scale, passed to Mmcv.imnormalize in the byte order of the
   * rescaled buffer.
   */
  val mean = Array(123.675f, 116.28f, 103.53f)
  val std = Array(58.395f, 57.12f, 57.375f)

  // Model parameter
  val height = new IntParam(this, "height", "Height of the input shape")
  val width = new IntParam(this, "width", "Width of the input shape")
  val sizeThreshold = new IntParam(this, "sizeThreshold", "Size threshold for detected text")
  val padding = new IntParam(this, "padding", "Padding for detected text")
  val medianBlur = new IntParam(this, "medianBlur", "MedianBlur for detected text")
  val binarize =
    new BooleanParam(this, "binarize", "Binarize output image using OTSU.")
  val textThreshold = new DoubleParam(this, "textThreshold", "Text threshold")
  val linkThreshold = new DoubleParam(this, "linkThreshold", "Link threshold")

  // A width or height of 0 means the input image's own size is used. The thresholds are written as
  // float literals but stored in Double params.
  setDefault(
    sizeThreshold -> 5,
    textThreshold -> 0.4f,
    linkThreshold -> 0.4f,
    padding -> 10,
    medianBlur -> 0,
    binarize -> false,
    width -> 0,
    height -> 0,
    inputCol -> "image",
    outputCol -> "cleaned_image")

  def this() = {
    this(Identifiable.randomUID("IMAGE_TEXT_CLEANER"))
  }

  override def copy(extra: ParamMap): ImageTextCleaner = {
    defaultCopy(extra)
  }

  def setLinkThreshold(value: Double): this.type = {
    set(linkThreshold, value)
  }

  def setTextThreshold(value: Double): this.type = {
    set(textThreshold, value)
  }

  def setSizeThreshold(value: Int): this.type = {
    set(sizeThreshold, value)
  }

  def setWidth(value: Int): this.type = {
    set(width, value)
  }

  def setHeight(value: Int): this.type = {
    set(height, value)
  }

  def setPadding(value: Int): this.type = {
    set(padding, value)
  }

  def setMedianBlur(value: Int): this.type = {
    set(medianBlur, value)
  }

  def setBinarize(value: Boolean): this.type = {
    set(binarize, value)
  }

  override def onWrite(path: String, spark: SparkSession): Unit = {
    writeOnnxModel(
      path,
      spark,
      _model.get.value)
  }

  /** takes a image and transforms it
    *
    * @param image
    *   input image
    * @return
    *   transformed image
    */
  override def transformImage(image: => BufferedImage): BufferedImage = {
    // For example, height left at 0 on a 600-pixel-high image gives shapeHeight 600.
    val shapeHeight = if ($(height) != 0 ) $(height) else image.getHeight
    val shapeWidth = if ($(width) != 0 ) $(width) else image.getWidth
    val dimensions = Array[Long](1, 3, shapeHeight, shapeWidth)

    val (sess, env) = createOnnxSession()
    val names = sess.getOutputNames.asScala.toList
    val img = reScaleImageKeepRatio(image, shapeWidth, shapeHeight, ImageType.TYPE_3BYTE_BGR, false)
    val imgData = img.getData.getDataBuffer.asInstanceOf[DataBufferByte].getData
    // Masking with 0xff turns signed bytes into 0–255, so byte -1 becomes 255.
    val imgData_int = imgData.map(x => x & 0xff)
    var imgData_float = imgData_int.map { x => x.toFloat }

    imgData_float = Mmcv.imnormalize(imgData_float, mean, std, true)
    // The buffer holds the three bytes of each pixel in turn. Indices 0, 3, 6, … form the first
    // plane, so the concatenation matches the [1, 3, H, W] tensor shape, which needs exactly
    // 3·shapeHeight·shapeWidth floats.
    val firstChannel = imgData_float.zipWithIndex.collect { case (x, i) if (i + 1) % 3 == 1 => x }
    val secondChannel = imgData_float.zipWithIndex.collect { case (x, i) if (i + 1) % 3 == 2 => x }
    val thirdChannel = imgData_float.zipWithIndex.collect { case (x, i) if (i + 1) % 3 == 0 => x }
    val imgData_planar = firstChannel ++ secondChannel ++ thirdChannel

    val buf = FloatBuffer.wrap(imgData_planar)
    val inp = OnnxTensor.createTensor(env, buf, dimensions)
    // Feeds the tensor under the input name "input" and reads only the first declared output.
    val result = sess.run(Map("input" -> inp).asJava)
    val resultArray = result
      .get(names(0))
      .get()
      .asInstanceOf[OnnxTensor]
      .getFloatBuffer
      .array()
    // The scores are copied out above, so the native tensors and session can go.
    result.close()
    inp.close()
    sess.close()
    // Output floats come in pairs of text score and link score. Each score above its threshold
    // adds 255 and the sum is capped, so (0.6, 0.1) gives 255, (0.6, 0.9) gives 510 then 255, and
    // (0.1, 0.1) gives 0.
    val score =
      resultArray
        .grouped(2)
        .map { x =>
          val t = if (x(0) > $(textThreshold)) 255 else 0
          val l = if (x(1) > $(linkThreshold)) 255 else 0
          l + t
        }
        .map { x =>
          if (x > 255) 255 else x
        }
        .toArray

    // The mask is half the shape size, with integer division rounding odd sizes down. setPixels
    // needs score to hold (shapeWidth/2)·(shapeHeight/2) values.
    val bufImage = new BufferedImage(shapeWidth / 2, shapeHeight / 2, BufferedImage.TYPE_BYTE_GRAY)
    val raster: WritableRaster = bufImage.getRaster
    raster.setPixels(0, 0, shapeWidth / 2, shapeHeight / 2, score)

    val matImage = Java2DFrameUtils.toMat(bufImage)
    val matOriginImage = Java2DFrameUtils.toMat(image)
    val matOutput = Mat.zeros(matOriginImage.size(), opencv_core.CV_8UC1).asMat()

    // Resize to orig size
    opencv_imgproc.resize(matImage, matImage, matOriginImage.size())
    // Morphology transformation
    opencv_imgproc.dilate(
      matImage,
      matImage,
      new Mat(1 + $(padding), 1 + $(padding), opencv_core.CV_8UC1, new Scalar(1.0)))

    // Dilation used a square kernel of side 1+padding, so padding 10 gives 11×11 and grows each
    // text region by about 5 pixels per side. Original pixels are copied only where the mask is
    // nonzero.
    matOriginImage.copyTo(matOutput, matImage)
    // The mask is inverted only after the copy, so setTo whitens exactly the area outside the text
    // regions.
    opencv_core.bitwise_not(matImage, matImage)
    matOutput.setTo(new Mat(1, 1, opencv_core.CV_8UC1, new Scalar(255.0, 255.0, 255.0, 255.0)), matImage)

    // Convert to 1 channel image
    val matGreyOutput = new Mat(matOutput.size(),  opencv_core.CV_8UC1)
    // Only 3-byte BGR inputs go through BGR-to-grey conversion. Any other type is copied
    // unchanged.
    if (image.getType == ImageType.TYPE_3BYTE_BGR)
      opencv_imgproc.cvtColor(matOutput, matGreyOutput, opencv_imgproc.COLOR_BGR2GRAY)
    else
      matOutput.copyTo(matGreyOutput)

    // Values of 2 or less turn blurring off. OpenCV's medianBlur expects an odd aperture.
    if ($(medianBlur) > 2) {
      opencv_imgproc.medianBlur(
        matGreyOutput,
        matGreyOutput,
        $(medianBlur))
    }

    // Binarize
    if ($(binarize))
      // With THRESH_OTSU, OpenCV picks the threshold itself and the 0 passed here is ignored.
      opencv_imgproc.threshold(
        matGreyOutput,
        matGreyOutput,
        0,
        255,
        opencv_imgproc.THRESH_BINARY + opencv_imgproc.THRESH_OTSU)

    Java2DFrameUtils.toBufferedImage(matGreyOutput)
  }

}

trait ReadTextCleanerModel extends ReadOnnxModel[ImageTextCleaner] {
  this: ParamsAndFeaturesReadable[ImageTextCleaner] =>

  /**
   * Builds an instance with default params and attaches the ONNX model stored in the folder.
   */
  def loadOnnxModel(folder: String, spark: SparkSession): ImageTextCleaner = {
    new ImageTextCleaner()
      .setOnnxModel(spark, folder)
  }

  // Registers the ONNX reader so that loading restores the model alongside the params.
  addReader(readOnnx)
}

trait ReadableTextCleaner
    extends ParamsAndFeaturesReadable[ImageTextCleaner]
    with HasPretrained[ImageTextCleaner] {
  /**
   * Defaults used when a pretrained model is requested without a name, language or location.
   */
  override val defaultModelName: Some[String] = Some("text_cleaner_v1")
  override val defaultLang: String = "en"
  override lazy val defaultLoc: String = "clinical/ocr/"
}

/**
 * Combines param reading, pretrained lookup and ONNX model reading for ImageTextCleaner.
 */
object ImageTextCleaner
    extends DefaultParamsReadable[ImageTextCleaner]
    with ReadableTextCleaner
    with ReadTextCleanerModel
    with Serializable
