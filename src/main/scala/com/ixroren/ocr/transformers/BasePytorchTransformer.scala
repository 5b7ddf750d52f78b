/*
 * Provides an abstract Spark transformer around a PyTorch model, combining output-column,
 * validation, logging and persistence traits. Its own transform passes rows through unchanged, and
 * saving writes the held model through the PyTorch writer.
 */
package com.ixroren.ocr.transformers

import com.ixroren.ml.pytorch.{HasPytorch, WritePytorchModel}
import com.ixroren.nlp.ParamsAndFeaturesWritable
import com.ixroren.ocr.transformers.param.HasInputValidator
import org.apache.spark.internal.Logging
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.shared.HasOutputCol
import org.apache.spark.sql.{DataFrame, Dataset, SparkSession}

abstract class BasePytorchTransformer extends Transformer
  with HasOutputCol
  with HasInputValidator
  with Logging
  with WritePytorchModel
  with HasPytorch
  with ParamsAndFeaturesWritable {

  def setOutputCol(value: String): this.type = set(outputCol, value)

  /**
   * Returns the input as a DataFrame with no new columns.
   */
  def transform(df: Dataset[_]): DataFrame = df.toDF()

  override def onWrite(path: String, spark: SparkSession): Unit = {
    // Persists the held model value at the same path used for params.
    writePytorchModel(path, spark, _model.get.value)
  }

}
