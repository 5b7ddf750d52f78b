/*
 * Turns an hOCR string column into an array of TOKEN annotations for Spark ML pipelines. transform
 * first checks that the input column is a string, then runs a per-row UDF: parseHOCR yields words
 * with bounding boxes and confidence, BasicTokenizer splits each word, and every token becomes an
 * Annotation carrying word geometry in its metadata. The output column is tagged with TOKEN
 * annotator metadata.
 */
package com.ixroren.ocr.transformers

import com.ixroren.nlp.AnnotatorType.TOKEN
import com.ixroren.ocr.transformers.tokenizer.BasicTokenizer
import com.ixroren.nlp.{Annotation, AnnotatorType, HasCaseSensitiveProperties}
import com.ixroren.ocr.transformers.param.HasInputValidator
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import org.apache.spark.ml.util.{DefaultParamsReadable, DefaultParamsWritable, Identifiable}
import org.apache.spark.sql.types.{ArrayType, MetadataBuilder, StringType, StructField, StructType}
import org.apache.spark.sql.{Column, DataFrame, Dataset}
import org.apache.spark.sql.functions._

class HocrTokenizer(override val uid: String)
  extends Transformer
    with HasCaseSensitiveProperties
    with HasInputCol
    with HasOutputCol
    with HasInputValidator
    with DefaultParamsWritable
    with Hocr {

  def this() = this(Identifiable.randomUID("HOCR_TOKENIZER"))

  setDefault(
    caseSensitive -> false,
    inputCol -> "hocr",
    outputCol -> "token"
  )

  override def copy(extra: ParamMap): HocrTokenizer = defaultCopy(extra)

  override def transformSchema(schema: StructType): StructType = {
    validateInputCol(schema, $(inputCol), StringType)
    // The new column is declared non-nullable because a failing row yields an empty array rather
    // than null.
    schema.add(StructField($(outputCol), ArrayType(Annotation.dataType), nullable = false))
  }

  def setInputCol(value: String): this.type = set(inputCol, value)

  def setOutputCol(value: String): this.type = set(outputCol, value)

  def wrapColumnMetadata(col: Column): Column = {
    val metadataBuilder: MetadataBuilder = new MetadataBuilder()
    metadataBuilder.putString("annotatorType", AnnotatorType.TOKEN)
    col.as($(outputCol), metadataBuilder.build)
  }

  override def transform(df: Dataset[_]): DataFrame = {
    transformSchema(df.schema)

    val hocrToTokens = (hocr: String) => {
      try {
        // Built per row inside the UDF, so each call reads the current caseSensitive value.
        val tokenizer = new BasicTokenizer($(caseSensitive))
        // running character offset of each word in the joined text
        var pos = 0
        val parsed = parseHOCR(hocr, normalize = false).flatMap { case (tokenString, bbox, confidence) =>
          val begin = pos
          // Words are assumed joined by one space, so "Hello world" puts the words at 0 and 6.
          // The tokens of a word follow one another, so "Hello," gives "hello" at 0 and "," at 5.
          pos += tokenString.length + 1

          // Token offsets are inclusive on both ends: for "Hello," at 0, "hello" ends tokenEnd at
          // 5 and spans 0 to 4, and "," spans 5 to 5.
          var tokenEnd = begin
          tokenizer.tokenize(tokenString).map { token =>
            tokenEnd += token.length
            (tokenString, token, bbox, tokenEnd - token.length, tokenEnd - 1, confidence)
          }
        }
        log.info(s"Total tokens: ${parsed.size}")
        // Width and height are absolute corner differences, so a box (10, 20, 50, 35) gives width
        // 40 and height 15.
        val packedRes = parsed.map { case (word, token, bbox, begin, end, conf) =>
          Annotation(
            TOKEN,
            begin,
            end,
            token,
            Map(
              "word" -> word,
              "x" -> bbox._1.toString,
              "y" -> bbox._2.toString,
              "width" -> Math.abs(bbox._1 - bbox._3).toString,
              "height" -> Math.abs(bbox._2 - bbox._4).toString,
              "confidence" -> conf.toString
            ),
            Array.emptyFloatArray
          )
        }

        packedRes.toSeq
      } catch {
        // Catching every Throwable keeps one malformed hOCR string from failing the whole job;
        // that row just gets no tokens.
        case e: Throwable =>
          log.error(e.getMessage)
          logError("Error")
          Seq.empty[Annotation]
      }

    }
    val processHOCR = udf(hocrToTokens)
    // withColumn replaces any existing column of the output name.
    df.withColumn($(outputCol), wrapColumnMetadata(processHOCR(col($(inputCol)))))
  }
}

/**
 * Lets a saved HocrTokenizer be reloaded with its params.
 */
object HocrTokenizer extends DefaultParamsReadable[HocrTokenizer] with Serializable {
  override def load(path: String): HocrTokenizer = super.load(path)
}
