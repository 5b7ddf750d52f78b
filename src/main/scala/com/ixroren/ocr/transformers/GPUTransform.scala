/*
 * Wraps CLIJ2 GPU image operations behind one interface. A caller first gets an output buffer from
 * create, then runs apply to write the result from the input into that buffer, then calls
 * pullImage to copy it back as an ImageJ image. The two thresholding steps pull a binary image,
 * while the other steps pull raw values.
 */
package com.ixroren.ocr.transformers

import ij.ImagePlus
import net.haesleinhuepf.clij.clearcl.ClearCLBuffer
import net.haesleinhuepf.clij2.CLIJ2

trait GPUTransform {

  def apply(input: ClearCLBuffer, output: ClearCLBuffer)(implicit clij2: CLIJ2): Unit

  def pullImage(input: ClearCLBuffer)(implicit clij2: CLIJ2): ImagePlus

  /**
   * By default the output has the input's dimensions; Scale overrides this because its output size
   * changes.
   */
  def create(input: ClearCLBuffer)(implicit clij2: CLIJ2): ClearCLBuffer = clij2.create(input)

}

case class Erode(width: Int, length: Int) extends GPUTransform {
  override def apply(input: ClearCLBuffer, output: ClearCLBuffer)(implicit
      clij2: CLIJ2): Unit = clij2.minimum2DBox(input, output, width, length)

  override def pullImage(image: ClearCLBuffer)(implicit clij2: CLIJ2): ImagePlus = {
    clij2.pull(image)
  }
}

case class Dilate(width: Int, length: Int) extends GPUTransform {
  override def apply(input: ClearCLBuffer, output: ClearCLBuffer)(implicit
      clij2: CLIJ2): Unit = clij2.maximum2DBox(input, output, width, length)

  override def pullImage(image: ClearCLBuffer)(implicit clij2: CLIJ2): ImagePlus = {
    clij2.pull(image)
  }
}

case class Scale(factor: Double) extends GPUTransform {
  override def apply(input: ClearCLBuffer, output: ClearCLBuffer)(implicit
      clij2: CLIJ2): Unit = clij2.scale2D(input, output, factor, factor)

  override def pullImage(image: ClearCLBuffer)(implicit clij2: CLIJ2): ImagePlus = {
    clij2.pull(image)
  }

  override def create(input: ClearCLBuffer)(implicit clij2: CLIJ2): ClearCLBuffer = {
    // Each side is the input side times factor, truncated by toLong: factor 0.5 on a width of 101
    // gives 50.5, then 50.
    val newWidth = factor * input.getWidth
    val newHeight = factor * input.getHeight
    clij2.create(newWidth.toLong, newHeight.toLong)
  }

}

class Otsu extends GPUTransform with Serializable {

  override def apply(input: ClearCLBuffer, output: ClearCLBuffer)(implicit
      clij2: CLIJ2): Unit = clij2.thresholdOtsu(input, output)

  override def pullImage(image: ClearCLBuffer)(implicit clij2: CLIJ2): ImagePlus = {
    // Pulled as binary because the thresholded buffer holds a two-level mask.
    clij2.pullBinary(image)
  }

  override def toString: String = "Otsu thresholding"

}

object Otsu extends Serializable {

  /**
   * Lets callers write Otsu() with no new, as with the case classes above.
   */
  def apply() = new Otsu()

}

class Huang extends GPUTransform with Serializable {

  override def apply(input: ClearCLBuffer, output: ClearCLBuffer)(implicit
      clij2: CLIJ2): Unit = clij2.thresholdHuang(input, output)

  override def pullImage(image: ClearCLBuffer)(implicit clij2: CLIJ2): ImagePlus = {
    clij2.pullBinary(image)
  }

  override def toString: String = "Huang thresholding"

}

object Huang extends Serializable {

  def apply() = new Huang()

}
