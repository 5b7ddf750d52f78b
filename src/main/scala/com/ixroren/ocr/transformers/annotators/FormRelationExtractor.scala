/*
 * Turns labelled entity annotations, whose metadata holds x, y, width, height and word, into
 * key-value "relation" annotations. The UDF keeps entities whose result contains the key or value
 * pattern. It buckets them into lines by y and orders each line by x. Neighbours of the same kind
 * are merged with mergeAnnotation, and what remains is paired two by two. transform applies the
 * UDF to the input column and carries a string "exception" column through, to which failure text
 * is appended.
 */
package com.ixroren.ocr.transformers.annotators

import com.ixroren.nlp.Annotation
import com.ixroren.util.Logging
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param._
import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import org.apache.spark.ml.util.{DefaultParamsReadable, DefaultParamsWritable, Identifiable}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.{DataFrame, Dataset, Row}
import org.apache.spark.sql.functions.{array, col, explode, lit, udf}
import org.apache.spark.sql.types.{ArrayType, StringType, StructField, StructType}

import scala.collection.mutable
import scala.util.{Failure, Success, Try}
import com.ixroren.util.implicits._

class FormRelationExtractor(override val uid: String)
  extends Transformer
    with HasInputCol
    with HasOutputCol
    with DefaultParamsWritable
    with Logging {

  def this() = this(Identifiable.randomUID("FormRelationExtraction"))

  override def copy(extra: ParamMap): FormRelationExtractor = defaultCopy(extra)

  /**
   * Lines are bands of y divided by this value, not gaps between neighbours: with 15, y=14 and
   * y=16 land in bands 0 and 1. A value of 0 makes the division throw inside the Try, so every row
   * takes the failure branch.
   */
  val lineTolerance = new IntParam(this, "lineTolerance", "Line tolerance in pixels." +
    " This is the space between lines that will be assumed." +
    " It is used for grouping text regions by lines.")

  /**
   * Matched as a substring of each entity's result; an entity whose result contains both patterns
   * is treated as a key.
   */
  val keyPattern: Param[String] = new Param[String](this, "keyPattern", "Pattern for detect keys in form.")

  val valuePattern: Param[String] = new Param[String](this, "valuePattern", "Pattern for detect values in form.")

  setDefault(
    outputCol -> "relations",
    lineTolerance -> 15,
    keyPattern -> "question",
    valuePattern -> "answer"
  )

  def setInputCol(value: String): this.type = set(inputCol, value)

  def setOutputCol(value: String): this.type = set(outputCol, value)

  def setLineTolerance(value: Int): this.type = set(lineTolerance, value)

  def setKeyPattern(value: String): this.type = set(keyPattern, value)

  def setValuePattern(value: String): this.type = set(valuePattern, value)

  /**
   * The UDF returns a (relations, exception) tuple that Spark stores as this struct, later
   * expanded by tmp_result.* in transform.
   */
  protected def outputDataType: StructType = new StructType()
    .add($(outputCol), ArrayType(Annotation.dataType), nullable = false)
    .add("exception", StringType)

  override def transformSchema(schema: StructType): StructType = {
    // An exception column already in the input is replaced by the one at the end.
    StructType(schema.filterNot(_.name == "exception"))
      .add(StructField($(outputCol), ArrayType(Annotation.dataType), nullable = false))
      .add("exception", StringType)
  }

  /**
   * Gives "x y width height" separated by spaces; throws if any of the four keys is absent.
   */
  def getBbox(annotation: Annotation): String = {
    s"${annotation.metadata.get("x").get} ${annotation.metadata.get("y").get} " +
      s"${annotation.metadata.get("width").get} ${annotation.metadata.get("height").get}"
  }

  /**
   * Spans both boxes horizontally but keeps a1's y. Example: x=10, width=30 and x=50, width=20
   * give x=10, width=max(40,70)-10=60. If a1's word already ends with a2's word, that word is not
   * repeated.
   */
  def mergeAnnotation(a1: Annotation, a2: Annotation): Annotation = {
    val a1Word = a1.metadata.getOrElse("word", "")
    val a2Word = a2.metadata.getOrElse("word", "")
    val x = math.min(a1.metadata("x").toInt, a2.metadata("x").toInt)
    val width = math.max(
      a1.metadata("x").toInt + a1.metadata("width").toInt,
      a2.metadata("x").toInt + a2.metadata("width").toInt) - x

    val metadata = mutable.Map(
      "token" -> s"${a1.metadata.getOrElse("token", "")} ${a2.metadata.getOrElse("token", "")}",
      "word" -> {if (a1Word.endsWith(a2Word)) a1Word else s"$a1Word $a2Word"},
      "x" -> x.toString,
      "y" -> a1.metadata("y"),
      "width" -> width.toString,
      "height" -> math.max(a1.metadata("height").toInt, a2.metadata("height").toInt).toString)

    Annotation(a1.annotatorType, a1.begin, a2.end, a1.result, metadata)
  }

  protected def transformUDF: UserDefinedFunction = udf(
    (entities: mutable.WrappedArray[Row], exception: String) => {

      log.info(s"Run FormRelationExtractor: $uid")

      // Missing metadata or a non-numeric coordinate throws here and ends up as a Failure rather
      // than failing the Spark task.
      val rels = Try({
        entities.map(Annotation(_))
          .filter(entity => entity.result.contains($(keyPattern)) || entity.result.contains($(valuePattern)))
          .groupBy(entity => entity.metadata("y").toInt / $(lineTolerance))
          .toSeq
          .sortBy(_._1)
          .map{case (_, line) =>
            // Merge annotations in line
            line.sortBy(entity => entity.metadata("x").toInt).map{entity => {
              // Replaces the label with the bare pattern, so the fold below can compare kinds with
              // plain equality.
              val result = if (entity.result.contains($(keyPattern))){
                $(keyPattern)
              }
              else{
                $(valuePattern)
              }
              entity.copy(result=result)
            }}
              .foldLeft(List.empty[Annotation])((acc, annotation) => {
                // The accumulator is built head-first and reversed afterwards. A run of same-kind
                // entities collapses into the head: key, key, value becomes [merged key, value].
                // After this step, neighbouring entries always differ in kind.
                if (acc.isEmpty){
                  List(annotation)
                }
                else if(acc.head.result == annotation.result){
                  val mergedAnnotation = mergeAnnotation(acc.head, annotation)
                  mergedAnnotation :: acc.tail
                }
                else {
                  annotation :: acc
                }
              })
              .reverse
          }
          .map{ list =>
            // Only the first entry is dropped, because a leading value has no key before it. Lines
            // left with one entry or none are removed next.
            if (list.head.result == $(valuePattern)){
              list.tail
            }
            else{
              list
            }
          }
          .filterNot(_.size <= 1)
          // With an odd count, sliding(2, 2) ends in a one-element window: a key with no value,
          // which makes no relation.
          .flatMap(list => list.sliding(2, 2).filter(_.size == 2))
          .map(annotations =>{
            // Kinds alternate after the merge and each line now starts with a key, so head is the
            // key and last is its value.
            val entity1 = annotations.head
            val entity2 = annotations.last

            val x = math.min(entity1.metadata("x").toInt, entity2.metadata("x").toInt)
            val width = math.max(
              entity1.metadata("x").toInt + entity1.metadata("width").toInt,
              entity2.metadata("x").toInt + entity2.metadata("width").toInt) - x

            val metadata = mutable.Map(
              "entity1" -> entity1.metadata("word"),
              "entity2" -> entity2.metadata("word"),
              "entity1_begin" -> entity1.begin.toString,
              "entity1_end" -> entity1.end.toString,
              "entity2_begin" -> entity2.begin.toString,
              "entity2_end" -> entity2.end.toString,
              "bbox1" -> getBbox(entity1),
              "bbox2" -> getBbox(entity2),
              "x" -> x.toString,
              "y" -> entity1.metadata("y"),
              "width" -> width.toString,
              "height" -> math.max(entity1.metadata("height").toInt, entity2.metadata("height").toInt).toString
            )
            // Result reads as key word with its colons removed, then ": " and the value word; for
            // example "Name:" and "John" give "Name: John".
            Annotation(
              "relation",
              math.min(entity1.begin, entity2.begin),
              math.max(entity1.end, entity2.end),
              s"${entity1.metadata("word").replace(":", "")}: ${entity2.metadata("word")}",
              metadata,
              Array.emptyFloatArray)
          })

      })

      rels match {
        // A null input array returns no relations and leaves the incoming exception text
        // unchanged.
        case Failure(_) if entities == null =>
          (Nil, exception)
        case Failure(e) =>
          log.error(s"Fail in ${this.uid}. $e")
          log.error(throwableStr(e))
          (Seq(), exception + s"${this.uid}: ${e}: ${e.getMessage}")
        case Success(null) =>
          (Seq(), exception + s" ${this.uid}: Error during run.")
        case Success(rels) =>
          (rels, exception)

      }

    }, outputDataType)

  def transform(df: Dataset[_]): DataFrame = {
    // Called only as a check; its returned schema is discarded.
    transformSchema(df.schema)

    //get correct schema if there was exception column in previous steps
    val dfWithException = Some(df).filter(_.columns.contains("exception"))
      .getOrElse(
        df.withColumn("exception", lit(""))
      )

    // The original exception column is left out, and tmp_result.* puts in the output column and
    // the updated exception. Exploding a one-element array keeps exactly one output row per input
    // row.
    val selCols = df.columns.filterNot(col => col == "exception")
      .:+("tmp_result.*")

    val res = dfWithException
      .withColumn("tmp_result",
        explode(
          array(
            transformUDF(df.col($(inputCol)), col("exception"))
          )))
      .select(selCols.map(col): _*)

    res
  }

}

/**
 * Restores an instance from params saved through DefaultParamsWritable.
 */
object FormRelationExtractor extends DefaultParamsReadable[FormRelationExtractor] with Serializable {
  override def load(path: String): FormRelationExtractor = super.load(path)
}
