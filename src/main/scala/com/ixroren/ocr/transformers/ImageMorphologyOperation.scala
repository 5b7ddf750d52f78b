package com.ixroren.ocr.transformers

import boofcv.alg.filter.binary.BinaryImageOps
import boofcv.io.image.ConvertBufferedImage
import boofcv.struct.image.GrayU8
import com.ixroren.ocr.MorphologyOperation
import org.apache.spark.ml.param.{IntParam, Param, ParamMap}
import org.apache.spark.ml.util.{DefaultParamsReadable, Identifiable}

import java.awt.image.BufferedImage

/** Performs a morphology operations on an image.
  *
  * Dilation: dilate(A, B) consists in computing the maximum for each pixel of the image: A ⊕ B = {
  * A + b | a ∈ A, b ∈ B }
  *
  * Erosion: erode(A, B) consists in computing the minimum for each pixel of the image: A ⊖ B = { z
  * | z + b ∈ A, b ∈ B}
  *
  * Opening: The dilation of the erosion of A by the structuring element B: A ○ B = (AΘB) ⊕ B.
  *
  * Closing: The erosion of the dilation of A by the structuring element B: A • B = (A ⊕ B) Θ B
  *
  * The image morphology operation comes with following parameters.
  *
  *   - kernel size: The size of the structuring element (int).
  *   - operation: Type of the morphology operation (DILATION, EROSION, OPENING, or CLOSING).
  *
  * "kernel size: The size of the structuring element." "operation: Type of the morphology
  * operation."
  *
  * Example
  * {{{
  * import com.ixroren.ocr.{BinaryToImage, MorphologyOperation}
  * import com.ixroren.ocr.transformers.ImageMorphologyOperation
  * import org.apache.spark.ml.Pipeline
  *
  * val binToImage = new BinaryToImage()
  *   .setInputCol("content")
  *   .setOutputCol("image")
  *
  * val imageMorphologyOperation = new ImageMorphologyOperation()
  *   .setInputCol("image")
  *   .setOutputCol("image_processed")
  *   .setOperartion(MorphologyOperation.OPENING)
  *   .setKernelSize(1)
  *
  * val pipeline = new Pipeline().setStages(Array(
  *   binToImage,
  *   imageMorphologyOperation
  * ))
  * val result = pipeline.fit(dataset).transform(dataset)
  * }}}
  *
  * @see
  *   [[BinaryToImage]] BinaryToImage to load images and use as input.
  * @param uid
  *   unique identifier of the transformer
  * @groupname anno Annotator types
  * @groupdesc anno
  *   Required input and expected output annotator types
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
  * @groupdesc param
  *   A list of (hyper-)parameter keys this annotator can take. Users can set and get the
  *   parameter values through setters and getters, respectively.
  */
class ImageMorphologyOperation(override val uid: String) extends ImageTransformer {

  /** Kernel size. */
  final val kernelSize = new IntParam(this, "kernelSize", "Kernel size.")

  /** Morphology operation. */
  final val operation = new Param[String](this, "operation", "Morphology operation.")

  /** @group setParam */
  final def setKernelSize(value: Int): this.type = set(kernelSize, value)

  /** @group setParam */
  final def setOperartion(value: String): this.type = set(operation, value)

  def this() = this(Identifiable.randomUID("IMAGE_MORPHOLOGY_OPERATION"))

  // Input and output columns both default to "image", so without setOutputCol the result replaces
  // the input column.
  setDefault(
    inputCol -> "image",
    outputCol -> "image",
    kernelSize -> 1,
    operation -> MorphologyOperation.EROSION)

  /**
   * bi is a by-name parameter. Each of its three uses below re-evaluates the caller's expression,
   * and the size of dest comes from the later evaluations.
   */
  override def transformImage(bi: => BufferedImage): BufferedImage = {

    val input = ConvertBufferedImage.convertFromSingle(bi, null, classOf[GrayU8])
    // BinaryImageOps works on 0/1 pixels. Only exact white (255) becomes 1, and every other gray
    // level, even 254, becomes 0.
    for (i <- input.data.indices) {
      input.data(i) = if (input.data(i) == 255.toByte) 1 else 0
    }

    // Operations act on the white (background) pixels, hence the swapped binary ops.
    val output: GrayU8 = $(operation) match {
      // Any operation string outside these four cases throws a MatchError. kernelSize is passed as
      // the number of times the 4-connected step is repeated, so 2 applies it twice rather than
      // widening the kernel.
      case MorphologyOperation.DILATION =>
        BinaryImageOps.erode4(input, $(kernelSize), null)
      case MorphologyOperation.EROSION =>
        BinaryImageOps.dilate4(input, $(kernelSize), null)
      case MorphologyOperation.OPENING =>
        // Dilating and then eroding the white mask closes white gaps, which amounts to an opening
        // of the dark content.
        val temp = BinaryImageOps.dilate4(input, $(kernelSize), null)
        BinaryImageOps.erode4(temp, $(kernelSize), null)
      case MorphologyOperation.CLOSING =>
        val temp = BinaryImageOps.erode4(input, $(kernelSize), null)
        BinaryImageOps.dilate4(temp, $(kernelSize), null)
    }

    // This maps the 0/1 mask back to pure black and white, so the result holds only 0 and 255.
    for (i <- output.data.indices) {
      output.data(i) = if (output.data(i) == 1) 255.toByte else 0
    }

    // The output is always single-channel gray at the source size, whatever the input type.
    val dest = new BufferedImage(bi.getWidth, bi.getHeight, BufferedImage.TYPE_BYTE_GRAY)
    ConvertBufferedImage.convertTo(output, dest)

    dest
  }

  override def copy(extra: ParamMap): ImageMorphologyOperation = defaultCopy(extra)

}

object ImageMorphologyOperation extends DefaultParamsReadable[ImageMorphologyOperation] with Serializable {
  override def load(path: String): ImageMorphologyOperation = super.load(path)
}
