/*
 * Runs a batch of token-id sequences, each with one bounding box per token, through a TensorFlow
 * graph and returns the highest-scoring class index for every output position. predict packs ids,
 * boxes, an attention mask and all-zero segment ids into flat long buffers sized by batch count
 * times the longest sequence. It then feeds them as tensors under fixed input names, fetches the
 * logits and takes an argmax per token before releasing its tensors.
 */
package com.ixroren.ocr.transformers.tensorflow

import com.ixroren.ml.tensorflow.{TensorResources, TensorflowWrapper}
import com.ixroren.ml.tensorflow.TensorResources.extractFloats
import org.apache.spark.internal.Logging

class TensorflowVisualDocumentNER(
                                   val tensorflow: TensorflowWrapper,
                                   configProtoBytes: Option[Array[Byte]] = None
                                 ) extends Serializable with Logging {

  private val tokenIdsKey = "input_ids:0"
  private val bboxesKey = "input_bbox:0"
  private val maskIdsKey = "attention_mask:0"
  private val segmentIdsKey = "token_type_ids:0"

  private val logitsKey = "logits:0"
  private val lossKey = "loss:0"

  def predict(batch: Seq[(Array[Int], Array[(Int, Int, Int, Int)])]): Seq[Int] = {
    val tensors = new TensorResources()

    // An empty batch makes max throw, so at least one sequence is required.
    val maxSentenceLength = batch.map(x => x._1.length).max
    val batchLength = batch.length

    // [nb of encoded sentences , maxSentenceLength]
    val inputIdsBuffers = tensors.createLongBuffer(batchLength * maxSentenceLength)
    // [nb of encoded sentences , maxSentenceLength, 4]
    val bboxBuffers = tensors.createLongBuffer(batchLength * maxSentenceLength * 4)
    val maskBuffers = tensors.createLongBuffer(batchLength * maxSentenceLength)
    val segmentBuffers = tensors.createLongBuffer(batchLength * maxSentenceLength)

    val shape = Array(batch.size.toLong, maxSentenceLength)

    batch.zipWithIndex.map { case (inputs, idx) =>
      // Rows start at multiples of the longest length: with length 8, sequence 2 starts at slot 16
      // of the id buffers and slot 64 of the bbox buffer, since each token takes four coordinates.
      val offset = idx * maxSentenceLength
      inputIdsBuffers.offset(offset).write(inputs._1.map(x => x.toLong))

      inputs._2.zipWithIndex.foreach { case (bbox, bboxIdx) =>
        bboxBuffers.offset(offset * 4 + (bboxIdx * 4)).write(Array(
          bbox._1.toLong, bbox._2.toLong, bbox._3.toLong, bbox._4.toLong))
      }
      // Id 0 is treated as padding and masked out; slots past a shorter sequence's end are not
      // written here.
      maskBuffers.offset(offset).write(inputs._1.map(x => if(x == 0) 0L else 1L))
      segmentBuffers.offset(offset).write(Array.fill(maxSentenceLength)(0L))
    }

    val runner = tensorflow.getTFSessionWithSignature(
      configProtoBytes = configProtoBytes
    ).runner

    val tokenTensors = tensors.createLongBufferTensor(shape, inputIdsBuffers)
    val bboxTensors = tensors.createLongBufferTensor(Array(shape(0), shape(1), 4), bboxBuffers)
    val maskTensors = tensors.createLongBufferTensor(shape, maskBuffers)
    val segmentTensors = tensors.createLongBufferTensor(shape, segmentBuffers)

    runner
      .feed(tokenIdsKey, tokenTensors)
      .feed(bboxesKey, bboxTensors)
      .feed(maskIdsKey, maskTensors)
      .feed(segmentIdsKey, segmentTensors)
      .fetch(logitsKey)

    val results = runner.run()

    val outputDim = results.get(0).shape()
    val numClasses = results.get(0).shape().size(-1).toInt

    val predictionsRaw = extractFloats(results.get(0))
    // Logits arrive flat, so chunks of numClasses are one token each; a chunk (0.1, 2.3, -1.0)
    // yields 1, and the result has batch times longest-length entries, padding included.
    val predictions = predictionsRaw.grouped(numClasses).map{ fs =>
      fs.zipWithIndex.maxBy(_._1)._2
    }.toArray
    tensors.clearTensors()
    results.close()

    predictions.toSeq
  }
}
