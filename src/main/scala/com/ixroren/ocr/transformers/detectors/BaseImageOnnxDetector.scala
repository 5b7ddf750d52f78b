/*
 * Runs an ONNX object-detection model on one image and returns Coordinate boxes in the original
 * image's pixel space. detectObjects opens a session on each call and reads the input size from
 * the model's first input. It resizes and normalizes the image into a planar float tensor, runs
 * the model, and closes the result, tensor, session and environment before returning. The first
 * output is read as five-float rows (x1, y1, x2, y2, score), and the second output gives one class
 * index per row.
 */
package com.ixroren.ocr.transformers.detectors

import ai.onnxruntime.{OnnxTensor, TensorInfo}
import com.ixroren.ml.onnx.{HasOnnx, WriteOnnxModel}
import com.ixroren.nlp.ParamsAndFeaturesWritable
import com.ixroren.ocr.ImageType
import com.ixroren.ocr.schema.Coordinate
import com.ixroren.ocr.transformers.{BaseImageDetector, Mmcv}
import org.apache.spark.sql.SparkSession

import java.awt.image.{BufferedImage, DataBufferByte}
import java.nio.FloatBuffer
import scala.collection.JavaConverters._

abstract class BaseImageOnnxDetector
    extends BaseImageDetector
    with WriteOnnxModel
    with HasOnnx
    with ParamsAndFeaturesWritable {

  /**
   * Per-channel mean and standard deviation for Mmcv.imnormalize, on the 0–255 pixel scale.
   */
  val mean: Array[Float] = Array(123.675f, 116.28f, 103.53f)
  val std: Array[Float] = Array(58.395f, 57.120f, 57.375f)

  /** Detect bounding boxes on image
    *
    * @param image
    *   BufferedImage to process
    * @param scoreThreshold
    *   Threshold value [0;1]
    * @return
    *   Array of bounding boxes
    */
  override def detectObjects(image: BufferedImage, scoreThreshold: Double = 0.5): Array[Coordinate] = {

    /** Load Onnx Model */
    val (sess, env) = createOnnxSession()

    /** Create Tensor */
    val outputNames = sess.getOutputNames.asScala.toList
    val inputName = sess.getInputNames.asScala.toList.head
    val shape = sess.getInputInfo.asScala.get(inputName) map (x =>
      x.getInfo.asInstanceOf[TensorInfo].getShape) get

    // The input shape is read as NCHW. For example, a 1280-wide image and a model width of 640
    // give SCALE_W 2.0, so a model x of 100 maps back to 200.
    val (shapeWidth, shapeHeight) = (shape(3).toInt, shape(2).toInt)
    val SCALE_W = image.getWidth().toFloat / shapeWidth
    val SCALE_H = image.getHeight.toFloat / shapeHeight

    /** resize and normalize the image */
    val img = reScaleImage(image, shapeWidth, shapeHeight, ImageType.TYPE_3BYTE_BGR)

    // Raster bytes are signed, so the next step masks them with 0xff; a byte of -1 becomes 255.
    val imgData =
      img.getData.getDataBuffer.asInstanceOf[DataBufferByte].getData

    /** convert image to float array */
    val imgData_int: Array[Int] = imgData.map(v => 0xff & v.toInt)
    var imgData_float: Array[Float] = imgData_int.map(v => v.toFloat)

    // normalize image with mean and std
    imgData_float = Mmcv.imnormalize(imgData_float, mean, std, to_rgb = true)

    // reorder interleaved pixel data into planar channels
    val firstChannel = imgData_float.zipWithIndex
      .collect { case (a, i) if (i + 1) % 3 == 1 => a }
    val secondChannel = imgData_float.zipWithIndex
      .collect { case (a, i) if (i + 1) % 3 == 2 => a }
    val thirdChannel = imgData_float.zipWithIndex
      .collect { case (a, i) if (i + 1) % 3 == 0 => a }
    // Interleaved [a0,b0,c0,a1,b1,c1] becomes [a0,a1,b0,b1,c0,c1], the channel-major order the
    // tensor shape expects.
    imgData_float = firstChannel ++ secondChannel ++ thirdChannel

    val buf = FloatBuffer.wrap(imgData_float)

    val inp = OnnxTensor.createTensor(env, buf, shape)

    /** Run Onnx Model */
    val result = sess.run(Map(inputName -> inp).asJava)

    // Class indices line up by position with the rows of the first output.
    val secondOutput =
      result.get(outputNames(1)).get().asInstanceOf[OnnxTensor].getLongBuffer().array()

    val bboxes =
      result.get(outputNames.head) match {
        case r if r.isPresent =>
          /* Get bboxes from first output */
          r.get()
            .asInstanceOf[OnnxTensor]
            .getFloatBuffer
            .array()
            .grouped(5)
            .filter(x => x.size > 4)
            .map { res =>
              // Corners are scaled back and truncated by toInt, then turned into width and height.
              val (x1, y1, x2, y2) =
                ((res(0) * SCALE_W).toInt, (res(1) * SCALE_H).toInt, (res(2) * SCALE_W).toInt, (res(
                  3) * SCALE_H).toInt)
              Coordinate(
                index = 0,
                page = 0,
                x = x1,
                y = y1,
                width = x2 - x1,
                height = y2 - y1,
                score = res(4))
            }
            .zipWithIndex
            .map { case (coord, index) =>
              // The pairing with secondOutput happens before the score and outputLabels filters.
              // That keeps each label tied to its row, so kept boxes may have gaps in index.
              val label = this.$(this.labels)(secondOutput(index).toInt)
              coord.copy(index = index, label = label)
            }
            .filter(x => x.score > scoreThreshold)
            .toArray
            .filter(cor => this.$(this.outputLabels).exists(_ == cor.label.toString))
        // A missing first output yields no boxes.
        case _ =>
          Array.empty[Coordinate]
      }

    result.close()
    inp.close()
    sess.close()
    env.close()

    bboxes
  }

  /**
   * Saves the model bytes held in _model to path.
   */
  override def onWrite(path: String, spark: SparkSession): Unit = {
    writeOnnxModel(path, spark, _model.get.value)
  }

}
