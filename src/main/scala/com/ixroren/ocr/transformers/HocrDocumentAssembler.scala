/*
 * Converts each row's hOCR string into an array holding one DOCUMENT annotation. transform applies
 * parseHOCR in a UDF, joins the recognised words with single spaces and aliases the result with
 * annotatorType DOCUMENT metadata, which transformSchema also declares. Columns default to hocr
 * and document, and the companion object reloads saved instances.
 */
package com.ixroren.ocr.transformers

import com.ixroren.nlp.AnnotatorType.DOCUMENT
import com.ixroren.nlp.{Annotation, HasCaseSensitiveProperties}
import com.ixroren.ocr.transformers.param.HasInputValidator
import com.ixroren.ocr.transformers.tokenizer.BasicTokenizer
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import org.apache.spark.ml.util.{DefaultParamsReadable, DefaultParamsWritable, Identifiable}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{ArrayType, MetadataBuilder, StructType}
import org.apache.spark.sql.{Column, DataFrame, Dataset}

class HocrDocumentAssembler(override val uid: String)
  extends Transformer
    with HasCaseSensitiveProperties
    with HasInputCol
    with HasOutputCol
    with HasInputValidator
    with DefaultParamsWritable
    with Hocr {

  /**
   * Random uid prefixed HOCR_DOCUMENT_ASSEMBLER.
   */
  def this() = this(Identifiable.randomUID("HOCR_DOCUMENT_ASSEMBLER"))

  setDefault(
    inputCol -> "hocr",
    outputCol -> "document"
  )

  override def copy(extra: ParamMap): HocrDocumentAssembler = defaultCopy(extra)

  /**
   * Single non-null document field tagged with the same annotatorType metadata as the output
   * column.
   */
  protected def outputDataType: StructType = {
    val documentMetadataBuilder: MetadataBuilder = new MetadataBuilder()
    documentMetadataBuilder.putString("annotatorType", DOCUMENT)
    new StructType()
      .add("document", ArrayType(Annotation.dataType), nullable = false, documentMetadataBuilder.build)
  }

  override def transformSchema(schema: StructType): StructType = {
    val documentMetadataBuilder: MetadataBuilder = new MetadataBuilder()
    documentMetadataBuilder.putString("annotatorType", DOCUMENT)
    // Declares the output column as a non-null annotation array tagged DOCUMENT.
    schema.add($(outputCol), ArrayType(Annotation.dataType),
      nullable = false, documentMetadataBuilder.build)
  }

  def setInputCol(value: String): this.type = set(inputCol, value)

  def setOutputCol(value: String): this.type = set(outputCol, value)

  def wrapColumnMetadata(col: Column): Column = {
    val metadataBuilder: MetadataBuilder = new MetadataBuilder()
    metadataBuilder.putString("annotatorType", DOCUMENT)
    // The UDF result carries no metadata, so this alias is what tags the real output column as
    // DOCUMENT.
    col.as($(outputCol), metadataBuilder.build)
  }

  override def transform(df: Dataset[_]): DataFrame = {
    transformSchema(df.schema)

    // Joins all recognized words into a single document annotation; errors yield no annotations
    val hocrToDocument = (hocr: String) => {
      try {
        val basicTokenizer = new BasicTokenizer($(caseSensitive))
        val parsedHocr = parseHOCR(hocr)
        // Keeps the first element of each parsed tuple: words Hello and world give Hello world,
        // end 10; an empty parse gives end -1.
        val document = parsedHocr.map(_._1).mkString(" ")
        val documentAnnotation = Annotation(DOCUMENT,
          0, document.length - 1,
          document,
          Map("sentence" -> "0"))
        Seq(documentAnnotation)
      } catch {
        // Any failure, such as malformed hOCR, leaves the row with an empty array rather than
        // failing the job.
        case e: Throwable =>
          log.error(e.getMessage)
          logError("Error")
          Seq.empty[Annotation]
      }
    }

    val processHOCR = udf(hocrToDocument)
    // withColumn replaces any existing column of the same name.
    df.withColumn($(outputCol), wrapColumnMetadata(processHOCR(col($(inputCol)))))
  }
}

object HocrDocumentAssembler extends DefaultParamsReadable[HocrDocumentAssembler] with Serializable {
  override def load(path: String): HocrDocumentAssembler = super.load(path)
}
