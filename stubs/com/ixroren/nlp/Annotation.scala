// Stand-in for the NLP library's annotation type (the same maker's library, not served here),
// written from this project's callers: only the members they use.
package com.ixroren.nlp

import org.apache.spark.sql.Row
import org.apache.spark.sql.types._

case class Annotation(annotatorType: String,
                      begin: Int,
                      end: Int,
                      result: String,
                      metadata: scala.collection.Map[String, String],
                      embeddings: Array[Float] = Array.emptyFloatArray)

object Annotation {

  val dataType: StructType = StructType(Seq(
    StructField("annotatorType", StringType),
    StructField("begin", IntegerType, nullable = false),
    StructField("end", IntegerType, nullable = false),
    StructField("result", StringType),
    StructField("metadata", MapType(StringType, StringType)),
    StructField("embeddings", ArrayType(FloatType, containsNull = false))))

  def apply(row: Row): Annotation = Annotation(row.getString(0), row.getInt(1), row.getInt(2), row.getString(3),
    Option(row.getMap[String, String](4)).getOrElse(Map.empty[String, String]),
    Option(row.getSeq[Float](5)).map(_.toArray).getOrElse(Array.emptyFloatArray))

  /** A document annotation over the whole text. */
  def apply(text: String): Annotation = Annotation(AnnotatorType.DOCUMENT, 0, text.length - 1, text, Map.empty[String, String])

}

object AnnotatorType {
  val DOCUMENT = "document"
  val TOKEN = "token"
  val NAMED_ENTITY = "named_entity"
}
