/*
 * Converts OCR text chunks and tables between Spark SQL rows and case classes; each schema's field
 * order must match the positional reads in its fromRow.
 */
package com.ixroren.ocr.schema

import org.apache.spark.sql.Row
import org.apache.spark.sql.types._

case class TextChunkCoordinate(chunkText: String, x: Float, y: Float, width: Float, height: Float) {

  /**
   * Prints only the text, dropping position and size.
   */
  override def toString: String = {
    chunkText
  }
}

object TextChunkCoordinate {
  val textChunkCoordinateType = StructType(
    Seq(
      StructField("chunkText", StringType, nullable = false),
      StructField("x", FloatType, nullable = false),
      StructField("y", FloatType, nullable = false),
      StructField("width", FloatType, nullable = false),
      StructField("height", FloatType, nullable = false)
    )
  )

  /**
   * Reads fields by position 0 to 4, following textChunkCoordinateType's order.
   */
  def fromRow(row: Row): TextChunkCoordinate = {
    TextChunkCoordinate(
      chunkText = row.getString(0),
      x = row.getFloat(1),
      y = row.getFloat(2),
      width = row.getFloat(3),
      height = row.getFloat(4)
    )
  }
}

case class TableContainer(area: Coordinate, chunks: Array[Array[TextChunkCoordinate]])

object TableContainer {

  val tableContainerSchema = StructType(
    Seq(
      StructField("area", Coordinate.coordinateType, nullable = true),
      StructField(
        "chunks",
        ArrayType(ArrayType(TextChunkCoordinate.textChunkCoordinateType, containsNull = true)),
        nullable = true)
    )
  )

  /**
   * Column type for a list of tables, whose elements may be null.
   */
  val dataType = ArrayType(tableContainerSchema, containsNull = true)

  /**
   * Expects the table struct as the row's first field: its field 0 becomes the area, and field 1,
   * a sequence of row sequences, becomes the chunk grid.
   */
  def fromRow(row: Row): TableContainer = {
    TableContainer(
      area = Coordinate(row.getStruct(0).getAs[Row](0)),
      chunks = row
        .getStruct(0)
        .getSeq[Seq[Row]](1)
        .toArray
        .map(_.toArray.map(TextChunkCoordinate.fromRow))
    )
  }
}
