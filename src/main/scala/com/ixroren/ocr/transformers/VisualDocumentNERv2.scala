/*
 * A Spark transformer that tags OCR tokens with entity labels by running an ONNX model over each
 * row's token annotations and page image. transform checks the license scope and the schema, then
 * runs a UDF per row that calls hocrSeqLabel and unpacks its result and error text into the output
 * and "exception" columns. hocrSeqLabel turns tokens into vocabulary ids and scaled boxes and the
 * image into per-channel planes, runs the session, and maps each token's highest score to a label.
 * The vocabulary is written as a text file beside the model and read back by load and pretrained.
 */
package com.ixroren.ocr.transformers

import ai.onnxruntime.OnnxTensor
import com.ixroren.license.Licensed
import com.ixroren.license.scopes.Scopes
import com.ixroren.ml.onnx.{HasOnnx, WriteOnnxModel}
import com.ixroren.nlp.serialization.MapFeature
import com.ixroren.nlp.Annotation
import com.ixroren.ocr.ImageType.TYPE_3BYTE_BGR
import com.ixroren.ocr.schema.Image
import com.ixroren.ocr.transformers.param.HasInputValidator
import com.ixroren.nlp._
import com.ixroren.ocr.ImageProcessing
import com.ixroren.ocr.transformers.tokenizer.WordpieceEncoder
import org.apache.hadoop.fs.Path
import org.apache.spark.internal.Logging
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param._
import org.apache.spark.ml.param.shared.{HasInputCols, HasOutputCol}
import org.apache.spark.ml.util.Identifiable
import com.ixroren.nlp.AnnotatorType.NAMED_ENTITY
import com.ixroren.nlp.pretrained.{ResourceDownloader, ResourceRequest, S3ResourceDownloader}
import org.apache.spark.ml.util._
import org.apache.spark.sql.{Column, DataFrame, Dataset, Row, SparkSession}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.{array, col, explode, udf}
import org.apache.spark.sql.types.{ArrayType, MetadataBuilder, StringType, StructField, StructType}

import java.awt.image.DataBufferByte
import java.io.{BufferedWriter, File, FileWriter}
import java.nio.{FloatBuffer, LongBuffer}
import scala.collection.JavaConverters._
import scala.collection.mutable.WrappedArray
import scala.io.Source
import scala.util.{Failure, Success, Try}

class VisualDocumentNERv2(override val uid: String)
  extends Transformer
    with WriteOnnxModel
    with HasOnnx
    with ParamsAndFeaturesWritable
    with HasCaseSensitiveProperties
    with HasInputValidator
    with DefaultParamsWritable
    with HasInputCols
    with HasOutputCol
    with Licensed
    with ImageProcessing
    with Logging {

  def this() = this(Identifiable.randomUID("VisualDocumentNERv2_TRANSFORMER"))

  /**
   * Token-to-id map used for input ids; the special-token accessors below use Map apply, so they
   * throw if their token is absent.
   */
  val vocabulary: MapFeature[String, Int] = new MapFeature(this, "vocabulary")

  val maxSentenceLength = new IntParam(this, "maxSentenceLength", "Max sentence length to process")

  /**
   * Position in this array must match the model's output class index, because hocrSeqLabel picks a
   * label by argmax index.
   */
  var labels = new StringArrayParam(this, "labels", "List of labels")

  /**
   * hocrSeqLabel keeps only annotations whose label string exactly equals an entry, so the
   * defaults drop "other".
   */
  var whiteList = new StringArrayParam(this, "whiteList",
    "If defined, list of entities to process. The rest will be ignored. Do not include IOB prefix on labels")

  setDefault(
    maxSentenceLength -> 512,
    caseSensitive -> false,
    outputCol -> "entities",
    labels -> Array("other", "b-header", "i-header", "b-question", "i-question", "b-answer", "i-answer"),
    whiteList -> Array("b-header", "i-header", "b-question", "i-question", "b-answer", "i-answer"))

  override def copy(extra: ParamMap): VisualDocumentNERv2 = defaultCopy(extra)

  /** Labels used to decode predicted IOB tags
   * @group param
   * */
  def setLabels(labels: Array[String]): this.type = set(this.labels, labels)

  /**
   * Out-of-range ids give "N/A", e.g. id 7 with the seven default labels.
   */
  def getLabelName(id: Int): String = if ($(labels).length > id) $(labels)(id) else "N/A"

  /** @group getParam */
  def getLabels(): Array[String] = $(labels)

  /** Will filter to any of the listed NER entities
   * @group param
   * */
  def setWhiteList(list: String*): this.type = set(whiteList, list.toArray)

  /** @group getParam */
  def getWhiteList(): Array[String] = $(whiteList)

  /** @group setParam */
  def setInputCols(value: Array[String]): this.type = set(inputCols, value)

  /**
   * Any failure while resolving the path gives false.
   */
  def hasColumn(df: Dataset[_], path: String): Boolean = Try(df(path)).isSuccess

  def sentenceStartTokenId: Int = $$(vocabulary)("[CLS]")

  def sentenceEndTokenId: Int = $$(vocabulary)("[SEP]")

  def paddingTokenId: Int = $$(vocabulary)("[PAD]")

  def unknownTokenId: Long = $$(vocabulary)("[UNK]")

  /**
   * get only sees explicitly set values, not defaults, so the first call wins and later calls are
   * ignored.
   */
  override def setCaseSensitive(value: Boolean): this.type = {
    if (get(caseSensitive).isEmpty)
      set(caseSensitive, value)
    this
  }

  def setVocabulary(value: Map[String, Int]): this.type = set(vocabulary, value)

  def setVocabularyHashMap(value: java.util.HashMap[String, Int]): this.type = setVocabulary(value.asScala.toMap)

  def getVocabulary = $$(vocabulary)

  /**
   * The 512 check runs before the first-call-wins test, so 600 throws even when a value is already
   * set.
   */
  def setMaxSentenceLength(value: Int): this.type = {
    require(value <= 512,
      "This model does not support sequences longer than 512 because of trainable positional embeddings")
    if (get(maxSentenceLength).isEmpty)
      set(maxSentenceLength, value)
    this
  }

  def getMaxSentenceLength: Int = $(maxSentenceLength)

  /**
   * The UDF returns a (annotations, message) tuple that Spark maps onto these two fields in order.
   */
  protected def outputDataType: StructType = new StructType()
    .add($(outputCol), ArrayType(Annotation.dataType), nullable = false)
    .add("exception", StringType)

  override def transformSchema(schema: StructType): StructType = {
    // inputCols(0) must hold the token annotations and inputCols(1) the image struct.
    validateInputCol(schema, $(inputCols)(0), ArrayType(Annotation.dataType))
    validateInputCol(schema, $(inputCols)(1), Image.columnSchema)
    // append annotations metadata columns to the existing schema
    schema.add(StructField($(outputCol), ArrayType(Annotation.dataType), nullable = false))
  }

  protected def transformUDF: UserDefinedFunction = udf(
    (hocr: WrappedArray[Row], input: Row, exception: String) => {
      log.info(s"Run $uid")
      // Image decoding and inference both sit inside Try, so any error becomes a Failure handled
      // below.
      val labels = Try {
        val image = Image(input)
        val inputImage = image.getAsBufferedImage
        // The model takes at most maxSentenceLength tokens.
        hocrSeqLabel(inputImage, hocr.map(Annotation(_)).toArray.take($(maxSentenceLength)))
      }

      labels match {
        // A null image gives empty output and passes the incoming exception text on unchanged,
        // without logging.
        case Failure(_) if input == null =>
          (Nil, exception)
        // Other failures log the full stack trace and append this uid and the message to the
        // existing exception text.
        case Failure(e) =>
          log.info(s"Fail in $uid. $e")
          val sw = new java.io.StringWriter()
          e.printStackTrace(new java.io.PrintWriter(sw))
          log.error(sw.toString)
          (Seq(), exception + s"$uid: ${e.toString}: ${e.getMessage}")
        case Success(labels) if labels == null =>
          (Seq(), exception + s" $uid: Error during run.")
        case Success(labels) =>
          (labels, exception)
      }
    }, outputDataType)

  def wrapColumnMetadata(col: Column): Column = {
    val metadataBuilder: MetadataBuilder = new MetadataBuilder()
    metadataBuilder.putString("annotatorType", NAMED_ENTITY)
    col.as(getOutputCol, metadataBuilder.build)
  }

  def transform(df: Dataset[_]): DataFrame = {

    // The license check runs before any schema work or Spark plan is built.
    checkValidScopeAndEnvironment(Scopes.ocrInference, Some(df.sparkSession))

      transformSchema(df.schema)
      // The old exception column is dropped so the one expanded from tmp_result.* (outputCol plus
      // exception) takes its place.
      val selCols: Array[String] = df.columns.filterNot(_ == "exception") :+ "tmp_result.*"

      // explode over a one-element array keeps one row per input row; the input frame must already
      // have an "exception" column.
      val res = df
        .withColumn(
          "tmp_result",
          explode(
            array(
              transformUDF(
                df.col($(inputCols)(0)),
                df.col($(inputCols)(1)),
                col("exception")))))
        .select(selCols.map(col): _*)

      // Re-aliasing attaches annotatorType metadata so downstream stages see the column as named
      // entities.
      res.withColumn($(outputCol), wrapColumnMetadata(col($(outputCol))))

  }

  /**
   * Builds a new ONNX session and environment on every call and closes both in the finally block.
   */
  def hocrSeqLabel(image:java.awt.image.BufferedImage, parsed: Array[Annotation]): Seq[Annotation] = {
        // 1. Create and Initialize an Inference Session
        val (sess, env) = createOnnxSession()
        try {
          val wordPieceTokenizer = new WordpieceEncoder($$(vocabulary))

          val outputNames = sess.getOutputNames().asScala.toList

          val inputNames = sess.getInputNames().asScala.toList
          log.info(s"inputNames $inputNames")

          // Reads the image input's shape from the third input; dynamic -1 dims become 1, e.g.
          // [-1,3,H,W] becomes [1,3,H,W].
          var imgShape = sess.getInputInfo.asScala
            .get(inputNames(2))
            .map(_.getInfo.asInstanceOf[ai.onnxruntime.TensorInfo].getShape)
            .get
          imgShape = imgShape.map(x => if (x == -1) 1L else x)
          log.info("imgShape " + imgShape.mkString(","))

          // The shape is read as N, C, H, W, so index 3 is width and index 2 is height.
          val imgShapeWidth = imgShape(3).toInt
          val imgShapeHeight = imgShape(2).toInt

          // Boxes are scaled to a 0–1000 grid: a 2000-pixel-wide page gives 0.5, so x=400 maps to
          // 200.
          val SCALE_W = 1000f / image.getWidth().toFloat
          val SCALE_H = 1000f / image.getHeight().toFloat

          var pos = 0
          val lenOfTokens = parsed.size
          log.info(s"total tokens: $lenOfTokens")

          // 2. Prepare model inputs
          // -------------------------Prepare inputs for ONNX model----------------------------------------------------
          val input_ids = parsed.map { x =>
            if ($$(vocabulary).contains(x.result)) $$(vocabulary)(x.result).toLong
            else unknownTokenId
          }

          // Each token yields [left, top, right, bottom], flattened to 4 longs per token; x=400,
          // width=100 with scale 0.5 gives left 200, right 250. Right and bottom parse x, y, width
          // and height as whole numbers, and missing keys make the row fail.
          val bboxes = parsed.map { x =>
            Array((SCALE_W * x.metadata("x").toFloat).toLong,
            (SCALE_H * x.metadata("y").toFloat).toLong,
            (SCALE_W * (x.metadata("x").toLong + x.metadata("width").toLong)).toLong,
            (SCALE_H * (x.metadata("y").toLong + x.metadata("height").toLong)).toLong)
          }.flatten

          // Token ids have shape [1, n] and boxes [1, n, 4], with n the number of tokens.
          val inpIdsInp = OnnxTensor.createTensor(env, LongBuffer.wrap(input_ids), Array[Long](1, lenOfTokens))
          val bbxsInp = OnnxTensor.createTensor(env, LongBuffer.wrap(bboxes), Array[Long](1, lenOfTokens, 4))

          // The image is resized to the model's width and height before its bytes are read.
          val img = reScaleImage(image, imgShapeWidth, imgShapeHeight, TYPE_3BYTE_BGR)
          val imgData = img.getData.getDataBuffer.asInstanceOf[DataBufferByte].getData

          // regroup interleaved pixel bytes into one plane per channel
          var imgData_int = imgData.map(_.toLong & 0xff)
          // Bytes at offsets 0, 1 and 2 of each pixel go to the first, second and third planes:
          // [a0,b0,c0,a1,b1,c1] becomes [a0,a1,b0,b1,c0,c1]; the 0xff mask makes values 0–255.
          val firstChannel = imgData_int.zipWithIndex.collect { case (a, i) if (i + 1) % 3 == 1 => a }
          val secondChannel = imgData_int.zipWithIndex.collect { case (a, i) if (i + 1) % 3 == 2 => a }
          val thirdChannel = imgData_int.zipWithIndex.collect { case (a, i) if (i + 1) % 3 == 0 => a }
          imgData_int = firstChannel ++ secondChannel ++ thirdChannel

          // The plane data must hold exactly as many values as the product of imgShape.
          val imgInp = OnnxTensor.createTensor(env, LongBuffer.wrap(imgData_int), imgShape)

          // An all-ones float mask attends every token, and all-zero token types mark a single
          // segment.
          val maskInp = OnnxTensor.createTensor(env, FloatBuffer.wrap(Array.fill[Float](lenOfTokens)(1)), Array[Long](1, lenOfTokens))
          val ttypesInp = OnnxTensor.createTensor(env, LongBuffer.wrap(Array.fill[Long](lenOfTokens)(0)), Array[Long](1, lenOfTokens))

          // ----------------------------------------------------------------------------------------------------------

          val result = sess.run(
            Map(
              inputNames(0) -> inpIdsInp,
              inputNames(1) -> bbxsInp,
              inputNames(2) -> imgInp,
              inputNames(3) -> maskInp,
              inputNames(4) -> ttypesInp).asJava)
          // Input tensors are closed right after run, since the results no longer depend on them.
          Seq(inpIdsInp, bbxsInp, imgInp, maskInp, ttypesInp).foreach(_.close())

          // Session inputs are bound by position, so the model's input order must be ids, boxes,
          // image, mask, types.
          val optResult = result.get(outputNames.head)

          try if (optResult.isPresent) {
            // Takes the first output's only batch item, giving one score array per token.
            val res = result
              .get(0)
              .getValue
              .asInstanceOf[Array[Array[Array[Float]]]](0)

            // Argmax per token: scores [0.1, 2.3, 0.5] give 1, which maps to "b-header" with the
            // default labels.
            val labelids = res.map(x => x.zipWithIndex.maxBy(_._1)._2)

            parsed
              .zip(labelids)
              .map {
                case (ann, p) =>
                  // Keeps the token's span and metadata, adds the token text under "token", and
                  // puts the label in result.
                  Annotation(
                    "named_entity",
                    ann.begin,
                    ann.end,
                    getLabels()(p),
                    ann.metadata + ("token" -> ann.result),
                    Array.emptyFloatArray)
              }
              .toSeq.filter(x => getWhiteList.contains(x.result))
          } else {
            // No value for the first output name yields no annotations.
            Seq.empty[Annotation]
          } finally result.close()
        } catch {
          // Errors are logged and passed on, so the UDF writes them to the exception column.
          case e: Throwable =>
            // The error is logged and rethrown so the UDF's Try turns it into exception-column
            // text.
            log.error(e.getMessage)
            log.error(e.getStackTraceString)
            throw e
        } finally {
          // Closed here whether inference succeeded or threw.
          sess.close()
          env.close()
        }
  }

  /**
   * Saves the ONNX model, then writes one "token,id" line per vocabulary entry to vocabulary.txt
   * under the same path with java.io.
   */
  override def onWrite(path: String, spark: SparkSession): Unit = {
    writeOnnxModel(path, spark, _model.get.value)
    val vocFile = new File(new Path(path, VisualDocumentNERv2.vocabularyFile).toString)
    val bw = new BufferedWriter(new FileWriter(vocFile))
    for ((str_k, int_v) <- $$(vocabulary)) {
      bw.write(str_k + VisualDocumentNERv2.SEPARATOR + int_v.toString + "\n")
    }
    bw.close()
  }
}

object VisualDocumentNERv2
  extends DefaultParamsReadable[VisualDocumentNERv2]
    with HasPretrained[VisualDocumentNERv2]
    with ReadableVisualDocumentNERv2
    with ReadVisualDocumentNERv2Model
    with Logging
    with Serializable {

  val vocabularyFile = "vocabulary.txt"
  val SEPARATOR = ","

  /**
   * A line with no separator makes substring throw, and a non-integer id throws
   * NumberFormatException.
   */
  def loadVocabMap(path: String): Map[String, Int] = {

    val vocabPath = new Path(path, vocabularyFile).toString
    log.info(s"Vocabulary path to read ${vocabPath}")
    // File lines are "token,id", split at the last separator, so tokens may hold commas: ",,17"
    // gives (",", 17) and "1,000,42" gives ("1,000", 42).
    val tmpList = Source.fromFile(new File(vocabPath), "utf-8").getLines.toList.map( x =>
      Array(x.substring(0, x.lastIndexOf(SEPARATOR)), x.substring(x.lastIndexOf(SEPARATOR) + 1)))

    // When a token appears twice, the later line's id wins.
    Map(tmpList.map { a => (a(0).toString, a.last.toInt) }: _*)
  }

  /**
   * Loads the model via the parent, then finds the downloaded resource's folder in the download
   * cache to read its vocabulary file.
   */
  override def pretrained(name: String, lang: String, remoteLoc: String): VisualDocumentNERv2 = {
    val mod = super.pretrained(name, lang, remoteLoc)
    val req = ResourceRequest(name, Option(lang), remoteLoc)
    var path = ResourceDownloader.defaultDownloader.asInstanceOf[S3ResourceDownloader]
      .resolveLink(req)
      .flatMap(resource =>
        Option(
          new Path(
            ResourceDownloader.defaultDownloader.asInstanceOf[S3ResourceDownloader].cachePath.toString,
            resource.fileName)))
      .get
      .toUri
      .getRawPath

    // the vocabulary is read from the unpacked model folder
    if (path.endsWith(".zip"))
      // E.g. ".../ner_model.zip" becomes ".../ner_model", the unpacked folder.
      path = path.substring(0, path.length - 4)

    mod.setVocabulary(loadVocabMap(path))

    mod
  }

  /**
   * Params come from the parent reader; the vocabulary is read from vocabulary.txt in the same
   * folder.
   */
  override def load(path: String): VisualDocumentNERv2 = {
    super.load(path)
      .setVocabulary(loadVocabMap(path))
  }
}
