package com.ixroren.ocr.transformers.param

import org.apache.spark.sql.types.{DataType, StructType}

trait HasInputValidator {

  /** Throws when the column is missing or of another type; nullability is not compared. */
  def validateInputCol(schema: StructType, colName: String, expected: DataType): Unit = {
    require(schema.fieldNames.contains(colName), s"Input column $colName does not exist.")
    val actual = schema(colName).dataType
    require(DataType.equalsIgnoreNullability(actual, expected),
      s"Input column $colName must be of type ${expected.simpleString}, but is ${actual.simpleString}.")
  }

}
