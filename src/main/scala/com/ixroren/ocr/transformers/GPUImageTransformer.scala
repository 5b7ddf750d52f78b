package com.ixroren.ocr.transformers

import ij.{ImageListener, ImagePlus}
import java.awt.image.BufferedImage

import com.ixroren.ocr.ImageProcessing
import com.ixroren.ocr.transformers.param.HasImageType
import net.haesleinhuepf.clij.clearcl.ClearCLBuffer
import net.haesleinhuepf.clij2.CLIJ2
import org.apache.spark.ml.param._
import org.apache.spark.ml.util._

import scala.util.{Failure, Success, Try}

/** Processes images on GPU. CLIJ library is used for image processing. https://clij.github.io/clij2-docs/reference_
  *
  * ==Example==
  * {{{
  *
  * import com.ixroren.ocr.transformers.GPUImageTransformer
  * import org.apache.spark.ml.Pipeline
  *
  * # generating dummy data
  * val df = ResourceHelper.spark.createDataFrame(Seq(
  *   (1, "text-image1.jpg", "dummy content"),
  *   (2, "text-image2.jpg", "dummy content"),
  *   (3, "text-image3.jpg", "dummy content"))
  * ).toDF("id", "image_name", "text")
  *
  * val df2 = ImageFileReader()
  *   .setInputCol("image_name")
  *   .setOutputCol("image")
  *   .transform(df)
  *
  * val imageTransformer = new GPUImageTransformer()
  *   .setGPUName("") # If user doesn't provide neither GPU's name, will be automatically set to the first GPU detected
  *   .setInputCol("image")
  *   .setOutputCol("table")
  *
  * val tableDetectorPipeline = new Pipeline().setStages(Array(imageTransformer)).fit(df2)
  *
  * val imageTransformation = tableDetectorPipeline.transform(df2)
  *
  * }}}
  */

class GPUImageTransformer(override val uid: String)
  extends ImageTransformer
    with ImageProcessing
    with HasImageType {

  def this() = this(Identifiable.randomUID("IMAGE_GPU_TRANSFORMER"))

  /**
   * Looks the param up by name; an unknown name throws, and the value's type is not checked here.
   */
  def setParam(param: String, value: Any): this.type = {
    set(getParam(param), value)
  }

  final val gpuName = new Param[String](this, "gpuName", "GPU device name")
  def setGPUName(value: String): this.type = set(gpuName, value)

  // Output defaults to a binary image unless imageType is set.
  setDefault(
    inputCol -> "image",
    outputCol -> "transformed_image",
    imageType -> BufferedImage.TYPE_BYTE_BINARY,
    gpuName -> ""
  )

  final val transformSteps = new StringArrayParam(this, "transformSteps",
    "Transform steps in the order they were appended, each a name and its numbers, e.g. \"Erode 2 2\"")
  setDefault(transformSteps -> Array.empty[String])

  /**
   * Transforms run in the order they were appended. They are rebuilt from transformSteps, so copy,
   * save and load keep them.
   */
  def transforms: Seq[GPUTransform] = $(transformSteps).toSeq.map(_.split(" ") match {
    case Array("Erode", width, height) => Erode(width.toInt, height.toInt)
    case Array("Dilate", width, height) => Dilate(width.toInt, height.toInt)
    case Array("Scale", factor) => Scale(factor.toDouble)
    case Array("Otsu") => Otsu()
    case Array("Huang") => Huang()
  })

  def addErodeTransform(width: Int, height: Int): GPUImageTransformer =
    set(transformSteps, $(transformSteps) :+ s"Erode $width $height")

  def addDilateTransform(width: Int, height: Int): GPUImageTransformer =
    set(transformSteps, $(transformSteps) :+ s"Dilate $width $height")

  def addScalingTransform(factor: Double): GPUImageTransformer =
    set(transformSteps, $(transformSteps) :+ s"Scale $factor")

  def addOtsuTransform(): GPUImageTransformer = set(transformSteps, $(transformSteps) :+ "Otsu")

  def addHuangTransform(): GPUImageTransformer = set(transformSteps, $(transformSteps) :+ "Huang")

  private def showImage(img: ImagePlus): Unit = {
    img.setTitle("final")
    img.setZ(img.getNSlices / 2)
    img.setC(img.getNChannels / 2)
    ij.IJ.run(img, "Enhance Contrast", "saturated=0.35")
    if (img.getNChannels > 1 && img.getNSlices == 1){
      ij.IJ.run(img, "Properties...", "channels=1 slices="+ img.getNChannels() +" frames=1 unit=pixel pixel_width=1.0000 pixel_height=1.0000 voxel_depth=1.0000")
    }
    img.changes = false

    val listener = new ImageListener {
      override def imageOpened(imp: ImagePlus): Unit = notify()
      override def imageClosed(imp: ImagePlus): Unit = notify()
      override def imageUpdated(imp: ImagePlus): Unit = notify()
    }

    ij.ImagePlus.addImageListener(listener)
    img.show()
    listener.wait()
    ij.ImagePlus.removeImageListener(listener)
  }

  /** Runs the configured transforms on the GPU over a grayscale copy of the image,
    * each one's output becoming the next one's input.
    */
  override def transformImage(bir: => BufferedImage): BufferedImage = {

    // A failure to get the device is logged with its stack trace and rethrown without the cause,
    // so the log is the only record of why.
    val clij2 = Try(CLIJ2.getInstance($(gpuName))) match {
      case Failure(e) =>
        log.error(s"Couldn't initialize GPU because of ${e.getMessage}")
        val sw = new java.io.StringWriter
        e.printStackTrace(new java.io.PrintWriter(sw))
        log.error(sw.toString)
        throw new RuntimeException("Couldn't initialize GPU.")
      case Success(clij2) => clij2
    }
    log.info(s"GPU name: ${clij2.getGPUName}")

    val imp = new ImagePlus("transform", convertToGrayScale(bir))
    var input = clij2.push(imp)
    var destination: ClearCLBuffer = null
    transforms.foreach(transform => {
      // Each transform allocates its own destination from its input, so a step such as scaling can
      // change the buffer size for the rest of the chain.
      destination = transform.create(input)(clij2)
      log.info(s"GPU operation: ${transform.toString}")
      transform.apply(input, destination)(clij2)
      // Each buffer is released once the next transform has read it, so at most two buffers stay
      // in video memory; the pushed input goes after the first step.
      clij2.release(input)
      input = destination
    })
    // With no transforms added, last throws and destination stays null, so at least one transform
    // must be added before an image is transformed.
    val buffImg = transforms.last.pullImage(destination)(clij2)

    // flush video memory
    clij2.release(input)
    clij2.release(destination)

    convertToType(buffImg.getBufferedImage, $(imageType))
  }

  override def copy(extra: ParamMap): GPUImageTransformer = defaultCopy(extra)

}

object GPUImageTransformer extends DefaultParamsReadable[GPUImageTransformer] {
  override def load(path: String): GPUImageTransformer = super.load(path)
}

/** The reader under its former name. */
object ImageGPUTransformer extends DefaultParamsReadable[GPUImageTransformer] {
  override def load(path: String): GPUImageTransformer = super.load(path)
}
