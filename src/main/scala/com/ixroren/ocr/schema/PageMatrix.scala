package com.ixroren.ocr.schema

import org.apache.spark.sql.Row
import org.apache.spark.sql.types._

/**
 * One recognised piece of text (a symbol, word, line...) with its box in pixels.
 */
case class Mapping(c: String, p: Int, x: Int, y: Int, width: Int, height: Int, fontSize: Int)

/**
 * The text positions of one page.
 */
case class PageMatrix(mapping: Array[Mapping])

object PageMatrix {

  val mappingType: StructType = StructType(Seq(
    StructField("c", StringType),
    StructField("p", IntegerType, nullable = false),
    StructField("x", IntegerType, nullable = false),
    StructField("y", IntegerType, nullable = false),
    StructField("width", IntegerType, nullable = false),
    StructField("height", IntegerType, nullable = false),
    StructField("fontSize", IntegerType, nullable = false)))

  /** An array of pages; fields are read by position, so the order follows the case classes. */
  val dataType: ArrayType = ArrayType(StructType(Seq(StructField("mapping", ArrayType(mappingType)))))

  /** Reads one element of a [[dataType]] array. */
  def fromRow(row: Row): PageMatrix = PageMatrix(row.getSeq[Row](0).map(m =>
    Mapping(m.getString(0), m.getInt(1), m.getInt(2), m.getInt(3), m.getInt(4), m.getInt(5), m.getInt(6))).toArray)

}
