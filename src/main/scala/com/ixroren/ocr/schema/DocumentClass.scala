/*
 * Holds a predicted document label with its confidence, and the matching non-nullable Spark struct
 * schema.
 */
package com.ixroren.ocr.schema

import org.apache.spark.sql.types._

case class DocumentClass(label: String, confidence: Float) {
  override def toString = s"$label($confidence)"
}

object DocumentClass {
  val columnSchema = StructType(
    StructField("label", StringType, false) ::
      StructField("confidence", FloatType, false) :: Nil)
}
