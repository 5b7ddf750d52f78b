/*
 * Classifies a batch of documents given as token ids with one bounding box per token, using a
 * TensorFlow session. predict packs each row into flat long buffers sized for the longest row and
 * wraps them as tensors. It feeds four named inputs and fetches predictions and probs. It then
 * frees tensors and results and returns a class index with its probability per row.
 */
package com.ixroren.ocr.transformers.tensorflow

import com.ixroren.ml.tensorflow.{TensorResources, TensorflowWrapper}

import scala.collection.JavaConverters._

class TensorflowVisualDocumentClassifier(
                                          val tensorflow: TensorflowWrapper,
                                          configProtoBytes: Option[Array[Byte]] = None
                                        ) extends Serializable {

  private val tokenIdsKey = "input_ids:0"
  private val bboxesKey = "input_bbox:0"
  private val maskIdsKey = "attention_mask:0"
  private val segmentIdsKey = "token_type_ids:0"

  private val logitsKey = "logits:0"

  private val probsKey = "probs:0"
  private val predictionsKey = "predictions:0"

  def predict(batch: Seq[(Array[Int], Array[(Int, Int, Int, Int)])]): Seq[(Int, Float)] = {

    val tensors = new TensorResources()

    // An empty batch makes max throw before any buffer is created.
    val maxSentenceLength = batch.map(x => x._1.length).max

    val batchLength = batch.length

    val inputIdsBuffers = tensors.createLongBuffer(batchLength * maxSentenceLength)
    // Boxes get four slots per token, so this buffer is four times the token buffer.
    val bboxBuffers = tensors.createLongBuffer(batchLength * maxSentenceLength * 4)

    val maskBuffers = tensors.createLongBuffer(batchLength * maxSentenceLength)
    val segmentBuffers = tensors.createLongBuffer(batchLength * maxSentenceLength)

    val shape = Array(batch.length.toLong, maxSentenceLength)

    batch.zipWithIndex
      .map { case (inputs, idx) =>
        val offset = idx * maxSentenceLength

        inputIdsBuffers.offset(offset).write(inputs._1.map(_.toLong))

        // each bounding box takes four consecutive slots
        inputs._2.zipWithIndex.foreach { case (bbox, bboxIdx) =>
          // Row start scales by four too: with maxSentenceLength 5, row 1 starts at slot 20 and
          // its third box at 28.
          bboxBuffers.offset(offset * 4 + bboxIdx * 4).write(Array(bbox._1.toLong, bbox._2.toLong, bbox._3.toLong, bbox._4.toLong))
        }

        // Token id 0 is masked out and every other id gets 1.
        maskBuffers.offset(offset).write(inputs._1.map(x => if (x == 0) 0L else 1L))
        // All tokens share segment 0.
        segmentBuffers.offset(offset).write(Array.fill(maxSentenceLength)(0L))
      }

    val runner = tensorflow.getTFSessionWithSignature(configProtoBytes = configProtoBytes)
      .runner

    val tokenTensors = tensors.createLongBufferTensor(shape, inputIdsBuffers)
    val bboxTensors = tensors.createLongBufferTensor(Array(shape(0), shape(1), 4L), bboxBuffers)
    val maskTensors = tensors.createLongBufferTensor(shape, maskBuffers)
    val segmentTensors = tensors.createLongBufferTensor(shape, segmentBuffers)

    runner
      .feed(tokenIdsKey, tokenTensors)
      .feed(bboxesKey, bboxTensors)
      .feed(maskIdsKey, maskTensors)
      .feed(segmentIdsKey, segmentTensors)
      .fetch(predictionsKey)
      .fetch(probsKey)

    val results = runner.run()

    // Results come back in fetch order, so index 0 is predictions and index 1 is probs.
    val predictions = TensorResources.extractLongs(results.get(0))
    val probsRaw = TensorResources.extractFloats(results.get(1))
    // Splits the flat probabilities into equal rows per document, e.g. 6 floats over 3 rows gives
    // 2 per row.
    val probs = probsRaw.grouped(probsRaw.length / batchLength).toArray
    tensors.clearTensors()
    results.close()

    // Each predicted class index is used to pick that class's probability from its own row.
    predictions.zipWithIndex.map(x => (x._1.toInt, probs(x._2)(x._1.toInt))).toSeq
  }

}
