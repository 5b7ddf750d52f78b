/*
 * Spark ML transformer that assigns a document class to each row of an hOCR string column. Each
 * row's hOCR is parsed into words with boxes, tokenized, wordpiece-encoded against the vocabulary,
 * framed and padded, then scored by a broadcast TensorFlow model. The result struct is split into
 * a label column and, when its name is non-empty, a confidence column. setTensorflowModel must run
 * before transform or onWrite, since both read the broadcast through getTensorflowModel.
 */
package com.ixroren.ocr.transformers

import com.ixroren.ml.tensorflow.{TensorflowWrapper, WriteTensorflowModel}
import com.ixroren.nlp.HasCaseSensitiveProperties
import com.ixroren.nlp.serialization.MapFeature
import com.ixroren.ocr.schema.DocumentClass
import com.ixroren.ocr.transformers.param.HasInputValidator
import com.ixroren.ocr.transformers.tensorflow.TensorflowVisualDocumentClassifier
import com.ixroren.ocr.transformers.tokenizer.{BasicTokenizer, WordpieceEncoder}
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.{IntArrayParam, FloatParam, IntParam, Param, ParamMap, StringArrayParam}
import org.apache.spark.ml.param.shared.HasInputCol
import org.apache.spark.ml.util.{DefaultParamsWritable, Identifiable}
import com.ixroren.license.Licensed
import com.ixroren.license.scopes.Scopes
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.sql.{DataFrame, Dataset, SparkSession}
import org.apache.spark.sql.functions.{col, udf}
import org.apache.spark.sql.types.{FloatType, StringType, StructField, StructType}
import java.util.UUID
import scala.util.Try

class VisualDocumentClassifier(override val uid: String)
  extends Transformer
    with WriteTensorflowModel
    with HasCaseSensitiveProperties
    with HasInputValidator
    with DefaultParamsWritable
    with HasInputCol
    with Licensed
    with Hocr {

  def this() = this(Identifiable.randomUID("VISUALDOCUMENTCLASSIFIER_TRANSFORMER"))

  override def copy(extra: ParamMap): VisualDocumentClassifier = defaultCopy(extra)

  val labelCol = new Param[String](this, "labelCol", "document class label column name")
  val confidenceCol = new Param[String](this, "confidenceCol",
    "document class prediction confidence column name")
  val confidenceThreshold = new FloatParam(this, "confidenceThreshold", "classification confidence threshold")

  val vocabulary = new MapFeature[String, Int](this, "vocabulary")

  val maxSentenceLength = new IntParam(this, "maxSentenceLength", "Max sentence length to process")
  val configProtoBytes = new IntArrayParam(this, "configProtoBytes",
    "ConfigProto from tensorflow, serialized into byte array. Get with config_proto.SerializeToString()")

  var labels = new StringArrayParam(this, "labels", "List of labels")

  // With the default threshold of 0, any prediction whose confidence is strictly above 0 keeps its
  // label.
  setDefault(maxSentenceLength -> 128,
    caseSensitive -> false,
    labelCol -> "label",
    confidenceCol -> "confidence",
    confidenceThreshold -> 0f)

  /** @group setParam */
  def setLabels(labels: Array[String]): this.type = {
    set(this.labels, labels)
  }

  /** Gets labels by id
    *
    * @param id label id
    */
  def getLabelName(id: Int): String = {
    // An id at or past the end of labels yields "N/A" instead of throwing; with three labels, id 3
    // gives "N/A".
    if ($(labels).length > id) {
      $(labels)(id)
    } else "N/A"
  }

  /** Gets array of all labels */
  def getLabels(): Array[String] = $ {
    // labels has no default, so reading it through $ fails until setLabels has been called.
    labels
  }

  def setInputCol(value: String): this.type = set(this.inputCol, value)

  def setLabelCol(value: String): this.type = {
    set(labelCol, value)
  }

  def setConfidenceCol(value: String): this.type = {
    set(confidenceCol, value)
  }

  def setConfidenceThreshold(value: Float): this.type = {
    set(confidenceThreshold, value)
  }

  def getLabelCol: String = $(labelCol)

  def getConfidenceCol: String = $(confidenceCol)

  def getConfidenceThreshold: Float = $(confidenceThreshold)

  /**
   * Resolution goes through df(path), so a dotted path into a struct field also counts as present.
   */
  def hasColumn(df: Dataset[_], path: String): Boolean = Try(df(path)).isSuccess

  // Vocab parameters
  def sentenceStartTokenId: Int = {
    // Map apply throws if the vocabulary lacks this token, and the same holds for [SEP] and [PAD].
    $$(vocabulary)("[CLS]")
  }

  def sentenceEndTokenId: Int = {
    $$(vocabulary)("[SEP]")
  }

  def paddingTokenId: Int = {
    $$(vocabulary)("[PAD]")
  }

  /** @group setParam */
  override def setCaseSensitive(value: Boolean): this.type = {
    // get ignores defaults, so only the first explicit call takes effect and later calls are
    // silently ignored.
    if (get(caseSensitive).isEmpty)
      set(this.caseSensitive, value)
    this
  }

  /** @group setParam */
  def setVocabulary(value: Map[String, Int]): this.type = {
    set(vocabulary, value)
  }

  /** @group getParam */
  def getVocabulary: Map[String, Int] = $$(vocabulary)

  /** @group setParam */
  def setMaxSentenceLength(value: Int): this.type = {
    // The 512 limit is checked before the first-set-wins test, so even a call that would be
    // ignored still rejects oversized values.
    require(value <= 512, "BERT models do not support sequences longer than 512 because of trainable positional embeddings")
    if (get(maxSentenceLength).isEmpty)
      set(maxSentenceLength, value)
    this
  }

  /** @group getParam */
  def getMaxSentenceLength: Int = $(maxSentenceLength)

  def setConfigProtoBytes(bytes: Array[Int]): VisualDocumentClassifier.this.type = set(configProtoBytes, bytes)

  /**
   * The bytes are stored as ints and narrowed back with toByte when read.
   */
  def getConfigProtoBytes: Option[Array[Byte]] = get(this.configProtoBytes).map(_.map(_.toByte))

  private var _model: Option[Broadcast[TensorflowVisualDocumentClassifier]] = None

  /** @group getParam */
  def getTensorflowModel: TensorflowVisualDocumentClassifier = _model.get.value

  /** @group setParam */
  def setTensorflowModel(spark: SparkSession, tensorflow: TensorflowWrapper): this.type = {
    // The model is broadcast only once, and the config bytes are read at this moment. Setting
    // configProtoBytes afterwards does not reach the model already built.
    if (_model.isEmpty) {
      _model = Some(
        spark.sparkContext.broadcast(
          new TensorflowVisualDocumentClassifier(
            tensorflow,
            configProtoBytes = getConfigProtoBytes)))
    }
    this
  }

  protected def outputDataType = {
    new StructType()
      .add($(labelCol), StringType, nullable = false)
      .add($(confidenceCol), FloatType, nullable = false)
      .add("exception", StringType)
  }

  /**
   * This both validates the input as a string column and declares the two output columns.
   */
  override def transformSchema(schema: StructType): StructType = {
    validateInputCol(schema, $(inputCol), StringType)
    schema
      .add(StructField($(labelCol), StringType, nullable = false))
      .add(StructField($(confidenceCol), FloatType, nullable = false))
  }

  // Wraps ids and boxes with start/end markers, truncates and pads them to maxSentenceLength
  protected[transformers] def prepareInputs(inputIds: Array[Int], bboxes: Array[(Int, Int, Int, Int)]): (Array[Int], Array[(Int, Int, Int, Int)]) = {
    (
      (Array(sentenceStartTokenId) ++ inputIds.slice(0, $(maxSentenceLength) - 2) ++ Array(sentenceEndTokenId)).padTo($(maxSentenceLength), paddingTokenId),
      (Array((0, 0, 0, 0)) ++ bboxes.slice(0, $(maxSentenceLength) - 2) ++ Array((1000, 1000, 1000, 1000))).padTo($(maxSentenceLength), (0, 0, 0, 0))
    )
  }

  override def transform(df: Dataset[_]): DataFrame = {
    checkValidScopeAndEnvironment(Scopes.ocrInference, Some(df.sparkSession))
    transformSchema(df.schema)

    // The tokenizer and encoder are built on every row call, inside the closure that captures this
    // transformer's params.
    val processHOCR = udf((hocr: String) => {

      val tokenizer = new BasicTokenizer($(caseSensitive))
      val encoder = new WordpieceEncoder($$(vocabulary))
      try {
        // Every wordpiece inherits its source word's box, which keeps ids and boxes aligned one to
        // one. For example, a word split into three pieces contributes three copies of its box.
        val (inputIds, bboxes) = parseHOCR(hocr)
          .flatMap { case (tokenString, bbox, _) =>
            tokenizer.tokenize(tokenString)
              .flatMap(token =>
                encoder.encode(token)
                  .map { wordPiece =>
                    (wordPiece._1, bbox)
                  }
              )
          }
          .unzip

        // prepareInputs frames the ids with [CLS] and [SEP] and pads them to maxSentenceLength.
        // With 128, 200 wordpieces are cut to 126 plus the two markers; 10 wordpieces become 12,
        // followed by 116 padding ids.
        val (classNo, confidence) = getTensorflowModel
          .predict(Seq(prepareInputs(inputIds, bboxes)))(0)

        // The comparison is strict, so a confidence exactly equal to the threshold is rejected
        // with a -1 confidence.
        if (confidence > $(confidenceThreshold))
          DocumentClass(getLabelName(classNo), confidence)
        else
          DocumentClass("Failed to classify document. Confidence level bellow threshold.", -1f)

      } catch {
        // Any Throwable, including hOCR parse errors, missing vocabulary tokens or an unset model,
        // becomes a row-level message instead of failing the job.
        case e: Throwable =>
          DocumentClass(s"Failed to classify document. ${e.getMessage}", -1f)
      }
    })

    // The random suffix keeps the temporary struct column from colliding with existing columns.
    val tmpClassColumn = "t_class_" + UUID.randomUUID.toString.replace("-", "_")
    // Extraction relies on the struct field names label and confidence produced by DocumentClass.
    var rDf = df.withColumn(tmpClassColumn, processHOCR(col($(inputCol))))
      .withColumn($(labelCol), col(s"$tmpClassColumn.label"))

    // An empty confidenceCol name skips the confidence column; only the label column is then
    // added.
    if (!$(confidenceCol).isEmpty) {
      rDf = rDf.withColumn($(confidenceCol), col(s"$tmpClassColumn.confidence"))
    }

    rDf
      .drop(tmpClassColumn)
      .toDF()
  }

  /**
   * Params are written first, then the model graph; getTensorflowModel throws if no model was
   * attached.
   */
  override def onWrite(path: String, spark: SparkSession): Unit = {
    super.onWrite(path, spark)
    writeTensorflowModelV2(
      path,
      spark,
      getTensorflowModel.tensorflow,
      "visual_document_classifier",
      VisualDocumentClassifier.tfFile,
      configProtoBytes = getConfigProtoBytes)
  }

}

/**
 * The companion object mixes in the two reader traits and provides tfFile, the file name onWrite
 * uses for the saved model.
 */
object VisualDocumentClassifier extends ReadablePretrainedVisualDocumentClassifier
  with ReadVisualDocumentClassifierTensorflowModel with Serializable
