package com.ixroren.ocr.transformers

import com.ixroren.license.Licensed
import com.ixroren.nlp.Annotation
import com.ixroren.ocr.schema.{Mapping, PageMatrix}
import com.ixroren.ocr.transformers.param.HasInputValidator
import org.apache.commons.lang3.StringUtils
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import org.apache.spark.ml.param.{Param, ParamMap}
import org.apache.spark.ml.util.{DefaultParamsReadable, DefaultParamsWritable, Identifiable}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.{array, col, explode, udf}
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset, Row, functions}

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer
import scala.io.Source
import scala.util.Failure
import scala.util.Success
import scala.util.Try

/** Update the OCR text and with user-specified input to figure out the new positions after text editing
  */
class UpdateTextPosition(override val uid: String)
    extends Transformer
    with HasInputValidator
    with DefaultParamsWritable
    with HasInputCol
    with HasOutputCol
    with Licensed {
  def this() =
    this(Identifiable.randomUID("UPDATE_TEXT_POSITION_TRANSFORMER"))

  final val inputText =
    new Param[String](this, "inputText", "Input column name with updated text.")
  val POINTS_PER_INCH = 80

  setDefault(inputCol -> "positions", outputCol -> "output_positions", inputText -> "replace_text")

  /** Input and output columns names can be specified
    *
    * @group setParam
    */
  def setInputCol(value: String): this.type = set(inputCol, value)

  /** Output column with updated position
    *
    * @group setParam
    */
  def setOutputCol(value: String): this.type = set(outputCol, value)

  /** Input column with updated text
    *
    * @group setParam
    */
  def setInputText(value: String): this.type = set(inputText, value)

  def transform(df: Dataset[_]): DataFrame = {
    transformSchema(df.schema)

    // Reuse an existing exception column so earlier messages are kept, otherwise start from an
    // empty string the UDF can append to.
    val dfWithException = Some(df)
      .filter(d => d.columns.contains("exception"))
      .getOrElse(df.withColumn("exception", functions.lit("")))
    // Wrapping the UDF struct in a one-element array and exploding it gives exactly one row per
    // input, which "result_tmp.*" then expands into the output and exception columns.
    val resultDf = dfWithException.withColumn(
      "result_tmp",
      explode(
        array(
          transformUDF(
            col($(inputCol)),
            col($(inputText)),
            col("exception")
          )
        ))
    )
    resultDf.select(
      "result_tmp.*",
      resultDf.columns.filter(column => column != "result_tmp" && column != "exception"): _*)
  }

  protected def transformUDF: UserDefinedFunction = udf(
    (pages: Seq[Row], replacement: Seq[String], exception: String) =>
      {
        val result = Try[PageMatrix] {
          val mappingsAfterReplace: mutable.ArrayBuffer[Mapping] =
            ArrayBuffer[Mapping]()
          // zip stops at the shorter sequence, so pages without a matching replacement are
          // skipped.
          for (mappingRow <- pages.zip(replacement)) {
            val mappings: PageMatrix = PageMatrix.fromRow(mappingRow._1)
            val Ord = implicitly[Ordering[(Float, Float)]]
            val oldMappingArray = mappings.mapping
            val annotation = Annotation(mappingRow._2)
            val replacementText = annotation.result

            /** Default case
              */
            if (oldMappingArray.head.c.length == 1) {
              val mergedMapping =
                mergeMapping(oldMappingArray.toList, collapseWhitespace(replacementText).toList)
              mappingsAfterReplace ++= mergedMapping
            } else {
              val tokens = getWords(collapseWhitespace(replacementText)).toBuffer
              /** Break the input with updated text to words & For Each word in corresponding
                * raw output, search & align words to the words in the updated text
                */
              for (replacedMapping <- oldMappingArray) {
                val cleanOldMapping = removeCtlSymbols(replacedMapping.c)
                val strToRepl = tokens.take(getWords(cleanOldMapping).length).mkString(" ")
                try {
                  // When fewer tokens remain than the mapping has words, remove throws and the
                  // mapping keeps its original text.
                  tokens.remove(0, getWords(cleanOldMapping).length)
                  mappingsAfterReplace += replacedMapping.copy(c = strToRepl)
                } catch {
                  case _ =>
                    mappingsAfterReplace += replacedMapping.copy(c = replacedMapping.c)
                }
              }
            }
          }
          PageMatrix(mappingsAfterReplace.toArray)
        }
        //returns null if the tranformation is failed
        result match {
          // On failure the output is null and the message, prefixed by uid, is appended to the
          // incoming exception text.
          case Failure(e) => (null, exception + s"$uid:${e.getMessage}")
          case Success(pageMatrix) => (Array(pageMatrix), exception)
        }
      },
    outputDataType)

  /** Function to merge mappings with the new text
    *
    * returns a list merged by mapping
    */
  def mergeMapping(mappings: List[Mapping], chars: List[Char]): List[Mapping] = {
    // Runs once per mapping, so leftover text chars are dropped. Example: mappings "a"," ","b"
    // with text "ab": 'a' matches; " " against 'b' mismatches, becomes " " and 'b' is retried;
    // then "b" matches. Result is "a"," ","b".
    val (output, _, _) = mappings.indices.foldLeft((List.empty[Mapping], mappings, chars)) {
      case ((merged, leftR, rightR), index) =>
        (leftR, rightR) match {
            //left over mappings are replaced with " " as they correspond to removed chars
          case (l :: ltail, Nil) => (l.copy(c = " ") :: merged, ltail, Nil)
            //if there are corresponding char to map and both chars are not white space
          case (l :: ltail, r :: rtail)
              // charAt(0) throws if a mapping has an empty c.
              if ((Character.isWhitespace(r) && Character.isWhitespace(
                l.c.charAt(0))) || (StringUtils.isNotBlank(r.toString) && StringUtils
                .isNotBlank(l.c))) =>
            (l.copy(c = r.toString) :: merged, ltail, rtail)
            //if there is a mismatch in mapping, whitespace is filled to right to keep going
          case (l :: ltail, r :: rtail) =>
            (l.copy(c = " ") :: merged, ltail, rightR)
        }
    }
    output.reverse
  }

  override def copy(extra: ParamMap): UpdateTextPosition = defaultCopy(extra)

  override def transformSchema(schema: StructType): StructType = {
    validateInputCol(schema, $(inputCol), PageMatrix.dataType)
    schema
      .add(StructField($(outputCol), PageMatrix.dataType, nullable = true))
      .add("exception", StringType)
  }

  protected def outputDataType: StructType = {
    new StructType()
      .add($(outputCol), PageMatrix.dataType)
      .add("exception", StringType)
  }

  /**
   * Collapses runs of whitespace, including newlines, to one space and trims the ends, so word
   * counts line up.
   */
  private def collapseWhitespace(text: String) = {
    text.replaceAll("\\s+", " ").trim
  }

  private def removeCtlSymbols(value: String): String = {
    // Control and format characters are stripped so they don't alter the word count of a mapping.
    value.replaceAll("[\\p{Cntrl}\\p{Cc}\\p{Cf}\\p{Co}\\p{Cn}]", "")
  }

  //Splits the text into words, line by line
  private def getWords(entry: String) =
    Source.fromString(entry).getLines().flatMap(_.split(" "))
}

object UpdateTextPosition extends DefaultParamsReadable[UpdateTextPosition] with Serializable {
  override def load(path: String): UpdateTextPosition = super.load(path)
}
