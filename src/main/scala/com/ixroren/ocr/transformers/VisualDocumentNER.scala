/*
 * Spark ML transformer that labels the words of HOCR page markup with named-entity tags from a
 * broadcast TensorFlow token classifier. For each row, a UDF built in transform calls parseHOCR to
 * get words with boxes scaled to the page, wordpiece-encodes them, and cuts the ids into chunks
 * framed by prepareInputsWithWord. It then runs the model, drops predictions at special-token
 * positions and zips the rest back onto the parsed tokens as annotations. setTensorflowModel must
 * run before transform or onWrite, because both read the model it broadcasts. Any failure inside a
 * row yields an empty annotation sequence.
 */
package com.ixroren.ocr.transformers

import com.ixroren.ml.tensorflow.{TensorflowWrapper, WriteTensorflowModel}
import com.ixroren.ocr.transformers.param.HasInputValidator
import com.ixroren.license.Licensed
import com.ixroren.license.scopes.Scopes
import com.ixroren.nlp.{Annotation, AnnotatorType, HasCaseSensitiveProperties}
import com.ixroren.nlp.serialization.MapFeature
import com.ixroren.ocr.transformers.tensorflow.TensorflowVisualDocumentNER
import com.ixroren.ocr.transformers.tokenizer.{BasicTokenizer, WordpieceEncoder}
import javax.xml.parsers.SAXParserFactory
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.internal.Logging
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import org.apache.spark.ml.param.{IntArrayParam, IntParam, ParamMap, StringArrayParam}
import org.apache.spark.ml.util.{DefaultParamsWritable, Identifiable}
import org.apache.spark.sql.{DataFrame, Dataset, SparkSession}
import org.apache.spark.sql.functions.{col, udf}
import org.apache.spark.sql.types.{ArrayType, MetadataBuilder, StringType, StructField, StructType}

import scala.collection.mutable.ArrayBuffer
import scala.util.{Failure, Success, Try}
import scala.xml._

class VisualDocumentNER(override val uid: String)
    extends Transformer
    with WriteTensorflowModel
    with HasCaseSensitiveProperties
    with HasInputValidator
    with DefaultParamsWritable
    with HasInputCol
    with HasOutputCol
    with Licensed
    with Logging {

  def this() = this(Identifiable.randomUID("VISUALDOCUMENTNER_TRANSFORMER"))

  /**
   * Wordpiece vocabulary; it must hold the "[CLS]", "[SEP]" and "[PAD]" keys, or the id lookups
   * below throw.
   */
  val vocabulary: MapFeature[String, Int] = new MapFeature(this, "vocabulary")

  /**
   * Full model input length, including the two framing positions; setMaxSentenceLength rejects
   * values above 512.
   */
  val maxSentenceLength =
    new IntParam(this, "maxSentenceLength", "Max sentence length to process")

  /**
   * Kept as ints because the param type is IntArrayParam; getConfigProtoBytes narrows each one to
   * a byte.
   */
  val configProtoBytes = new IntArrayParam(
    this,
    "configProtoBytes",
    "ConfigProto from tensorflow, serialized into byte array. Get with config_proto.SerializeToString()")

  /**
   * Index i is the label name for predicted class id i.
   */
  var labels =
    new StringArrayParam(this, "labels", "List of labels")

  /**
   * Exact label strings to keep; when unset, every annotation is kept.
   */
  val whiteList =
    new StringArrayParam(
      this,
      "whiteList",
      "If defined, list of entities to process. The rest will be ignored. Do not include IOB prefix on labels")

  setDefault(maxSentenceLength -> 128, caseSensitive -> false, outputCol -> "entities")

  /**
   * Filled once by setTensorflowModel; getTensorflowModel throws while it is None.
   */
  private var _model: Option[Broadcast[TensorflowVisualDocumentNER]] = None

  /** @group setParam */
  def setLabels(labels: Array[String]): this.type = set(this.labels, labels)

  /**
   * Ids at or past the end of labels map to "N/A" rather than failing.
   */
  def getLabelName(id: Int): String = {
    if ($(labels).length > id)
      $(labels)(id)
    else
      "N/A"
  }

  /** @group getParam */
  def getLabels(): Array[String] = $(labels)

  /** ner entities list for filter, use it like this: setWhiteList('I-LOC','I-ORG') */
  def setWhiteList(list: String*): this.type = {
    set(whiteList, list.toArray)
  }

  /** @group setParam */
  def setInputCol(value: String): this.type = set(inputCol, value)

  def setOutputCol(value: String): this.type = set(outputCol, value)

  /**
   * Resolving a missing column throws, which Try turns into false.
   */
  def hasColumn(df: Dataset[_], path: String): Boolean = {
    Try(df(path)) match {
      case Success(_) => true
      case Failure(_) => false
    }
  }

  def sentenceStartTokenId: Int = {
    $$(vocabulary)("[CLS]")
  }

  def sentenceEndTokenId: Int = {
    $$(vocabulary)("[SEP]")
  }

  def paddingTokenId: Int = {
    $$(vocabulary)("[PAD]")
  }

  /**
   * Only an explicit earlier set blocks this, because get ignores defaults, so the first explicit
   * call wins and later calls are ignored.
   */
  override def setCaseSensitive(value: Boolean): this.type = {
    if (get(caseSensitive).isEmpty)
      set(this.caseSensitive, value)
    this
  }

  /** Vocabulary used to encode the words to ids with WordPieceEncoder
    *
    * @group setParam
    **/
  def setVocabulary(value: Map[String, Int]): this.type = set(vocabulary, value)

  /** Vocabulary used to encode the words to ids with WordPieceEncoder
    *
    * @group getParam
    **/
  def getVocabulary: Map[String, Int] = $$(vocabulary)

  /** Max sentence length to process (Default: `128`)
    *
    * @group setParam
    **/
  def setMaxSentenceLength(value: Int): this.type = {
    require(
      value <= 512,
      "This model does not support sequences longer than 512 because of trainable positional embeddings")
    // As with caseSensitive, only the first explicit value is stored, but the 512 limit is still
    // checked on every call.
    if (get(maxSentenceLength).isEmpty)
      set(this.maxSentenceLength, value)
    this
  }

  /** @group getParam */
  def getMaxSentenceLength: Int = $(maxSentenceLength)

  /** @group setParam */
  def setConfigProtoBytes(bytes: Array[Int]): this.type = set(configProtoBytes, bytes)

  /** @group getParam */
  def getConfigProtoBytes: Option[Array[Byte]] = get(this.configProtoBytes).map(_.map(_.toByte))

  def getTensorflowModel: TensorflowVisualDocumentNER = _model.get.value

  def setTensorflowModel(
      spark: SparkSession,
      tensorflow: TensorflowWrapper): VisualDocumentNER.this.type = {

    // Broadcasting once lets executors share one model; configProtoBytes is read at this moment,
    // so set it first.
    if (_model.isEmpty) {
      _model = Some(
        spark.sparkContext.broadcast(
          new TensorflowVisualDocumentNER(tensorflow, configProtoBytes = getConfigProtoBytes)))
    }
    this
  }

  /**
   * Describes the output array plus a nullable "exception" string column.
   */
  protected def outputDataType = {
    new StructType()
      .add($(outputCol), ArrayType(Annotation.dataType), nullable = false)
      .add("exception", StringType)
  }

  /**
   * Requires a string input column and appends the non-nullable annotation array column.
   */
  override def transformSchema(schema: StructType): StructType = {
    validateInputCol(schema, $(inputCol), StringType)
    schema.add(StructField($(outputCol), ArrayType(Annotation.dataType), nullable = false))
  }

  /** Returns the words of the HOCR with their boxes scaled to 0..1000 of the page and their raw boxes. */
  protected[transformers] def parseHOCR(hocr: String)
      : Array[(String, (Int, Int, Int, Int), (Int, Int, Int, Int))] = {

    // Reads the "bbox x0 y0 x1 y1" entry from the element's title attribute
    def getBBox(node: Node, throwError: Boolean = false): (Int, Int, Int, Int) = {
      // Missing or malformed bbox parts surface as exceptions: a non-numeric part throws
      // NumberFormatException, and fewer than four numbers throw on indexing.
      val title = node.attributes.filter(_.key == "title").map(_.value.toString).toArray

      if (title.length > 0) {
        val bboxString = title(0)
          .split(";")
          .map(s => s.trim)
          .find(s => s.startsWith("bbox "))

        if (bboxString.isDefined) {
          val bboxArray = bboxString.get
            .trim
            .split(" ")
            .map(s => s.trim)
            .filter(s => s != "bbox")
            .map(s => s.toInt)

          return (bboxArray(0), bboxArray(1), bboxArray(2), bboxArray(3))
        }
      }
      if (throwError)
        throw new HOCRParseException("Can't find bounding box for XML element")
      else
        // Words without a bbox get a zero box instead of stopping the parse.
        return (0, 0, 0, 0)
    }

    val parserFactory = SAXParserFactory.newInstance()
    parserFactory.setNamespaceAware(false)
    // External general and parameter entities are switched off, so entity references in the HOCR
    // are not loaded from outside sources.
    parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)

    val xmlHocr = XML.withSAXParser(parserFactory.newSAXParser()).loadString(hocr)

    // Matches the first element with any attribute value equal to "ocr_page", not only its class
    // attribute.
    val pageNode = (xmlHocr \\ "_")
      .find(p => p.attributes.exists(q => q.value.text == "ocr_page"))

    if (pageNode.isEmpty)
      throw new HOCRParseException("Can't find ocr_page element in HOCR")

    val pageBBox = getBBox(pageNode.get, throwError = true)

    // The page's x1 and y1 are used as width and height, so the page box is taken to start at the
    // origin.
    val pageWidth = pageBBox._3
    val pageHeight = pageBBox._4

    (xmlHocr \\ "_")
      .filter(p => p.attributes.exists(q => q.value.text == "ocrx_word"))
      .map(word => {

        // Scaling example: page box (0,0,2000,3000) and word box (500,600,700,660) give
        // (250,200,350,220); the raw box is kept for the output metadata.
        val bbox = getBBox(word)

        (
          word.text,
          (
            (1000f * bbox._1 / pageWidth).toInt,
            (1000f * bbox._2 / pageHeight).toInt,
            (1000f * bbox._3 / pageWidth).toInt,
            (1000f * bbox._4 / pageHeight).toInt),
          (bbox._1, bbox._2, bbox._3, bbox._4))
      })
      .toArray
  }

  /**
   * Frames one chunk to exactly getMaxSentenceLength entries when its inputs fit in max-2. Example
   * with max 8 and ids a,b,c: [CLS,a,b,c,SEP,PAD,PAD,PAD]; boxes become (0,0,0,0), the three
   * boxes, (1000,1000,1000,1000), then zero boxes.
   */
  protected[transformers] def prepareInputsWithWord(
      words: Array[String],
      tokens: Array[String],
      inputIds: Array[Int],
      bboxes: Array[(Int, Int, Int, Int)])
      : (Array[String], Array[String], Array[Int], Array[(Int, Int, Int, Int)]) = {
    (
      (Array("[PAD]") ++ words
        .slice(0, getMaxSentenceLength - 2) ++ Array("[PAD]"))
        .padTo(getMaxSentenceLength, "[PAD]"),
      (Array("[PAD]") ++ tokens
        .slice(0, getMaxSentenceLength - 2) ++ Array("[PAD]"))
        .padTo(getMaxSentenceLength, "[PAD]"),
      (Array(sentenceStartTokenId) ++ inputIds
        .slice(0, getMaxSentenceLength - 2) ++ Array(sentenceEndTokenId))
        .padTo(getMaxSentenceLength, paddingTokenId),
      (Array((0, 0, 0, 0)) ++ bboxes
        .slice(0, getMaxSentenceLength - 2) ++ Array((1000, 1000, 1000, 1000)))
        .padTo(getMaxSentenceLength, (0, 0, 0, 0)))
  }

  /**
   * Names the column after outputCol and tags it with the NAMED_ENTITY annotator type.
   */
  def wrapColumnMetadata(col: org.apache.spark.sql.Column): org.apache.spark.sql.Column = {
    val metadataBuilder: MetadataBuilder = new MetadataBuilder()
    metadataBuilder.putString("annotatorType", AnnotatorType.NAMED_ENTITY)
    col.as(getOutputCol, metadataBuilder.build)
  }

  override def transform(df: Dataset[_]): DataFrame = {
    // The licence scope is checked before any schema work or row processing.
    checkValidScopeAndEnvironment(Scopes.ocrInference, Some(df.sparkSession))
    transformSchema(df.schema)

    val hocrSeqLabel: String => Seq[Annotation] = hocr => {
      try {
        val tokenizer = new BasicTokenizer($(caseSensitive))
        val encoder = new WordpieceEncoder($$(vocabulary))

        // Character offsets assume one separator per word: word i starts at the sum of earlier
        // word lengths plus i.
        var pos: Int = 0

        // Every subtoken of a word shares the word's begin, and its end is begin plus its own
        // length minus one, e.g. begin 7 with a 5-character token gives end 11.
        val parsed = parseHOCR(hocr).flatMap { case (tokenString, bbox, bboxRaw) =>
          val begin = pos
          pos = pos + tokenString.length + 1
          tokenizer
            .tokenize(tokenString)
            .flatMap(token =>
              encoder
                .encode(token)
                .map(x => (tokenString, token, x._1, bbox, bboxRaw, begin, begin + token.length - 1)))
        }

        val lenOfTokens = parsed.length
        log.info(s"total tokens: $lenOfTokens")

        val words = parsed.map(x => x._1)
        val tks = parsed.map(x => x._2)
        val inputIds = parsed.map(x => x._3)
        val bboxes = parsed.map(x => x._4)

        val preparedInputResult = new ArrayBuffer[(Array[String], Array[String], Array[Int], Array[(Int, Int, Int, Int)])]
        val maxChunkLength = getMaxSentenceLength - 2
        log.info(s"maxChunkLength: $maxChunkLength")

        // With max 128, maxChunkLength is 126, so 300 tokens give slices [0,126), [126,252) and
        // [252,300). Exactly 252 tokens adds an empty third slice, which holds only special ids.
        for (i <- 0 to (lenOfTokens / maxChunkLength)) {
          val end = if ((i + 1) * maxChunkLength < lenOfTokens) (i + 1) * maxChunkLength else lenOfTokens
          val tInputIds = inputIds.slice(i * maxChunkLength, end)
          val tBboxes = bboxes.slice(i * maxChunkLength, end)
          preparedInputResult.append(prepareInputsWithWord(words, tks, tInputIds, tBboxes))
        }

        val tkIdsBeforeTf = preparedInputResult.map(_._3)
        val boxesBeforeTf = preparedInputResult.map(_._4)
        val beforeTf = tkIdsBeforeTf.zip(boxesBeforeTf)

        // Sizes come from a separate predict call on the same chunks; afterTf below uses the
        // result of its own call.
        val tfResultSize = getTensorflowModel.predict(beforeTf).size
        log.info(s"the length of TF result: $tfResultSize")

        val afterTf = getTensorflowModel
          .predict(beforeTf)
          .toArray
          .map(x => getLabelName(x))

        // Flattening chunk ids in the same order as the predictions, then dropping CLS, SEP and
        // PAD positions, leaves one label per parsed token in parse order. This includes the
        // all-special chunks of empty slices.
        val decodedPred = tkIdsBeforeTf.flatMap(x => x.toList)
          .zip(afterTf)
          .filter { case (id, _) => !Seq(sentenceStartTokenId, sentenceEndTokenId, paddingTokenId).contains(id) }
          .map(_._2)

        val packedRes = parsed
          .zip(decodedPred)
          .filter(entity => get(whiteList).forall(validEntity => validEntity.contains(entity._2)))
          .map { case ((w, t, _, _, bboxRaw, begin, end), p) =>
            Annotation(
              "entity",
              begin = begin,
              end = end,
              result = p,
              metadata = Map(
                "word" -> w,
                "token" -> t,
                "x" -> bboxRaw._1.toString,
                "y" -> bboxRaw._2.toString,
                "width" -> math.abs(bboxRaw._1 - bboxRaw._3).toString,
                "height" -> math.abs(bboxRaw._2 - bboxRaw._4).toString))
          }
        packedRes.toSeq
      } catch {
        // Catching Throwable keeps a single bad HOCR from failing the Spark job; the row just gets
        // no entities.
        case e: Throwable =>
          log.error(e.getMessage)
          Seq.empty[Annotation]
      }
    }

    val processHOCR = udf(hocrSeqLabel)

    df.withColumn($(outputCol), wrapColumnMetadata(processHOCR(col($(inputCol)))))
  }

  override def copy(extra: ParamMap): VisualDocumentNER = defaultCopy(extra)

  /**
   * Parameters are written by super first, then the broadcast model's graph is saved beside them
   * with the stored config bytes.
   */
  override def onWrite(path: String, spark: SparkSession): Unit = {
    super.onWrite(path, spark)
    writeTensorflowModelV2(
      path,
      spark,
      getTensorflowModel.tensorflow,
      "visual_document_ner",
      VisualDocumentNER.tfFile,
      configProtoBytes = getConfigProtoBytes)
  }
}

/**
 * Companion object; it supplies the tfFile name that onWrite uses when saving the model.
 */
object VisualDocumentNER
    extends ReadablePretrainedVisualDocumentNER
    with ReadVisualDocumentNERTensorflowModel
    with Serializable
