/*
 * Describes a rectangular region on a document page and its Spark schema. Rows map back to
 * instances by field position, so the case class and coordinateType field orders must match.
 */
package com.ixroren.ocr.schema

import java.awt.Rectangle

import org.apache.spark.sql.Row
import org.apache.spark.sql.types._

case class Coordinate(
    index: Int,
    page: Int,
    x: Float,
    y: Float,
    width: Float,
    height: Float,
    score: Float = 0f,
    label: String = "0",
    angle: Float = 0f) {

  /**
   * Leaves out page and angle.
   */
  override def toString =
    s"Coordinate(index: $index, x: $x, y: $y, width: $width, height: $height, score: $score, label: $label)"

}

object Coordinate {

  val coordinateType = StructType(
    Seq(
      StructField("index", IntegerType, nullable = false),
      StructField("page", IntegerType, nullable = false),
      StructField("x", FloatType, nullable = false),
      StructField("y", FloatType, nullable = false),
      StructField("width", FloatType, nullable = false),
      StructField("height", FloatType, nullable = false),
      StructField("score", FloatType, nullable = false),
      StructField("label", StringType, nullable = false),
      StructField("angle", FloatType, nullable = false)
    ))

  /**
   * Wraps one nullable coordinate as a single column named region.
   */
  val coordinateSchema = StructType(Array(StructField("region", coordinateType, nullable = true)))

  val coordinatesType = ArrayType(coordinateType, containsNull = true)

  /**
   * Takes the integer rectangle bounds as floats, while score, label and angle keep their
   * defaults.
   */
  def apply(index: Int, pagenum: Int, rectangle: Rectangle): Coordinate = {
    Coordinate(index, pagenum, rectangle.x, rectangle.y, rectangle.width, rectangle.height)
  }

  /**
   * Reads only positions 0 to 5, so score, label and angle fall back to defaults; fromRow reads
   * all nine.
   */
  def apply(row: Row): Coordinate =
    new Coordinate(row.getInt(0), row.getInt(1), row.getFloat(2), row.getFloat(3), row.getFloat(4), row.getFloat(5))

  def fromRow(row: Row): Coordinate =
    new Coordinate(
      row.getInt(0),
      row.getInt(1),
      row.getFloat(2),
      row.getFloat(3),
      row.getFloat(4),
      row.getFloat(5),
      row.getFloat(6),
      row.getString(7),
      row.getFloat(8))

}
