/*
 * Builds two tiny TensorFlow graphs in which a token's class is its id mod 3, and exports each as
 * a SavedModel with vocab.txt and labels.txt in its assets folder. `main` calls `save` once for
 * the classifier and once for the NER model under the folder given as argument. `save` declares
 * four int64 placeholders and one-hot encodes the ids. It then adds either a mask-weighted class
 * count with a softmax and an argmax, or per-token logits.
 */
package com.ixroren.ocr

import java.nio.file.{Files, Paths}

import org.tensorflow.ndarray.Shape
import org.tensorflow.op.Ops
import org.tensorflow.op.core.Placeholder
import org.tensorflow.types.{TFloat32, TInt64}
import org.tensorflow.{Graph, SavedModelBundle, Session, Signature}

/** Writes the tiny TensorFlow SavedModels the tests load (run once with the test classpath, with
 * the resources folder as argument). Token id i scores class i % 3: the NER model gives each
 * token's logits, the classifier softmaxes the counts of the unmasked tokens' classes. */
object MakeTfModels {

  /**
   * Position in this list is the token id: "dear" is 4 (class 1), "invoice" 6 (class 0), "total" 9
   * (class 0), "amount" 12 (class 0).
   */
  val vocabulary = Seq("[PAD]", "[UNK]", "[CLS]", "[SEP]", "dear", "form", "invoice", "sincerely", "name", "total", "##s",
    "due", "amount")

  def main(args: Array[String]): Unit = {
    save(Paths.get(args(0), "tf_classifier"), Seq("invoice", "letter", "form"), classifier = true)
    save(Paths.get(args(0), "tf_ner"), Seq("O", "B-KEY", "B-VALUE"), classifier = false)
  }

  def save(folder: java.nio.file.Path, labels: Seq[String], classifier: Boolean): Unit = {
    val graph = new Graph()
    val tf = Ops.create(graph)
    // Each placeholder has unknown batch and sequence lengths (-1); the box input adds a trailing
    // dimension of 4.
    def input(name: String, dims: Long*) = tf.withName(name).placeholder(classOf[TInt64], Placeholder.shape(Shape.of(dims: _*)))
    val (ids, bbox, mask, types) = (input("input_ids", -1, -1), input("input_bbox", -1, -1, 4),
      input("attention_mask", -1, -1), input("token_type_ids", -1, -1))
    // floorMod then a depth-3 one-hot: id 7 ("sincerely") gives class 1, so [0, 1, 0].
    val classes = tf.oneHot(tf.math.floorMod(ids, tf.constant(3L)), tf.constant(3), tf.constant(1f), tf.constant(0f))
    val signature = Signature.builder().input("input_ids", ids).input("input_bbox", bbox).input("attention_mask", mask)
      .input("token_type_ids", types)
    if (classifier) {
      // The mask is cast to float and given a last axis of 1 so it scales whole one-hot rows;
      // masked tokens add nothing.
      val weighted = tf.math.mul(classes, tf.expandDims(tf.dtypes.cast(mask, classOf[TFloat32]), tf.constant(-1)))
      // Summing over the sequence axis gives per-class counts, which are then softmaxed: counts
      // [3, 0, 0] give about [0.91, 0.045, 0.045].
      val probs = tf.withName("probs").nn.softmax(tf.reduceSum(weighted, tf.constant(1)))
      signature.output("probs", probs).output("predictions", tf.withName("predictions").math.argMax(probs, tf.constant(1), classOf[TInt64]))
    } else signature.output("logits", tf.withName("logits").math.mul(classes, tf.constant(10f)))
    val session = new Session(graph)
    SavedModelBundle.exporter(folder.toString).withSession(session).withSignature(signature.build()).export()
    // The assets folder is written after the export, with one vocabulary token per line in id
    // order.
    Files.createDirectories(folder.resolve("assets"))
    Files.write(folder.resolve("assets/vocab.txt"), vocabulary.mkString("\n").getBytes)
    Files.write(folder.resolve("assets/labels.txt"), labels.mkString("\n").getBytes)
    session.close(); graph.close()
  }

}
