// Stand-in for the NLP library's tensor helpers (the same maker's library, not served here),
// written from this project's callers, on TensorFlow Java's ndarray buffers.
package com.ixroren.ml.tensorflow

import org.tensorflow.Tensor
import org.tensorflow.ndarray.Shape
import org.tensorflow.ndarray.buffer.{DataBuffers, LongDataBuffer}
import org.tensorflow.types.{TFloat32, TInt64}

import scala.collection.mutable.ArrayBuffer

class TensorResources {

  private val tensors = ArrayBuffer.empty[Tensor]

  def createLongBuffer(size: Int): LongDataBuffer = DataBuffers.ofLongs(size.toLong)

  def createLongBufferTensor(shape: Array[Long], buffer: LongDataBuffer): TInt64 = {
    val tensor = TInt64.tensorOf(Shape.of(shape: _*), buffer)
    tensors += tensor
    tensor
  }

  def clearTensors(): Unit = { tensors.foreach(_.close()); tensors.clear() }

}

object TensorResources {

  def extractLongs(tensor: Tensor): Array[Long] = {
    val values = new Array[Long](tensor.shape().size().toInt)
    tensor.asInstanceOf[TInt64].copyTo(DataBuffers.of(values, false, false))
    values
  }

  def extractFloats(tensor: Tensor): Array[Float] = {
    val values = new Array[Float](tensor.shape().size().toInt)
    tensor.asInstanceOf[TFloat32].copyTo(DataBuffers.of(values, false, false))
    values
  }

}
