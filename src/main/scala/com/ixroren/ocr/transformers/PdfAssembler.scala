/*
 * Merges rows of one-page PDFs back into a single PDF per origin path, as a Spark ML transformer.
 * transform groups rows by the origin column and collects each group's page bytes, page numbers
 * and exception text. A UDF then loads each page in page-number order, adds it to a new document
 * and saves that document to bytes. Each result row holds the origin path, the PDF bytes and the
 * exception text; when merging fails, the bytes are null and the error is appended to the
 * exception text.
 */
package com.ixroren.ocr.transformers

  import com.ixroren.ocr.transformers.param._
  import org.apache.commons.io.output.ByteArrayOutputStream
  import org.apache.pdfbox.pdmodel.PDDocument
  import org.apache.spark.ml.Transformer
  import org.apache.spark.ml.param.{Param, ParamMap}
  import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
  import org.apache.spark.ml.util.{DefaultParamsReadable, DefaultParamsWritable, Identifiable}
  import org.apache.spark.sql.{DataFrame, Dataset}
  import org.apache.spark.sql.functions._
  import org.apache.spark.sql.types._

  import scala.collection.mutable.ArrayBuffer
  import scala.util.{Failure, Success, Try}
import com.ixroren.license.Licensed

class PdfAssembler(override val uid: String) extends Transformer
  with HasInputValidator
  with DefaultParamsWritable
  with HasInputCol with HasOutputCol
  with Licensed {

  def this() = this(Identifiable.randomUID("PDF_ASSEMBLER_TRANSFORMER"))

  /**
   * The UDF reads this column as Int, and its values must be 0-based page indexes.
   */
  final val pageNumCol = new Param[String] (this, "pageNumCol", "Page number input column name.")
  final val originCol = new Param[String] (this, "originCol", "Input column name with original path of file.")

  setDefault(
    inputCol -> "pdf_page",
    outputCol -> "pdf",
    pageNumCol -> "pagenum",
    originCol -> "path"
  )

  override def copy(extra: ParamMap): PdfAssembler = defaultCopy(extra)

  override def transformSchema(schema: StructType): StructType = {
    validateInputCol(schema, $(inputCol), BinaryType)
    validateInputCol(schema, $(originCol), StringType)
    // One row per origin: its path, then the PDF (null on failure) and the exception text.
    StructType(schema($(originCol)) +: outputDataType.fields)
  }

  def setPageNumCol(value: String): this.type = set(pageNumCol, value)

  def setOriginCol(value: String): this.type = set(originCol, value)

  def setInputCol(value: String): this.type = set(inputCol, value)

  def setOutputCol(value: String): this.type = set(outputCol, value)

  def transform(df: Dataset[_]): DataFrame = {

    // Called only to check the input types and throw on a mismatch; the returned schema is
    // discarded.
    transformSchema(df.schema)

    // Add an empty "exception" column when the input has none
    val dfWithException = Some(df).filter(_ => df.columns.contains("exception"))
      .getOrElse(df.withColumn("exception", lit("")))

    // concat_ws with an empty separator joins the exception texts of a group's pages directly,
    // skipping nulls.
    dfWithException
      .groupBy($(originCol))
      .agg(
        collect_list($(inputCol)).as("pages"),
        collect_list($(pageNumCol)).as("page_numbers"),
        concat_ws("", collect_list("exception")).as("exception"))
      .select(col("*"), explode(array(transformUDF(
        col("pages"), col("page_numbers"), col("exception")
      ))).as("tmp_result"))
      .select(col($(originCol)), col("tmp_result.*"))
  }

  protected def transformUDF = udf(
    (pages: Seq[Array[Byte]], page_numbers: Seq[Int], exception: String) => {
      logInfo("Run PdfAssembler transformer")

      // Every page number must occur only once
      require(page_numbers.groupBy(i => i)
        .map(_._2.size).filter(_ > 1).size == 0, "Does not support splitted documents")

      val result = Try {

        val pdf = new PDDocument()
        // The one-page documents are closed only after the save, which reads their pages.
        val loaded = ArrayBuffer[PDDocument]()

        for (page <- 0 until pages.size) {
          log.info(s"Adding page: $page")
          // A page number is looked up by its index, so page numbers [2,0,1] take rows 1, 2 and 0.
          // Numbers [1,2] fail at page 0, and the whole document then becomes a failure.
          val row = page_numbers.indexOf(page)
          require(row != -1, s"Can't found page: $page")

          // Only page 0 of each loaded document is used; any further pages are ignored.
          val onePageDocument = PDDocument.load(pages(row))
          loaded += onePageDocument
          pdf.addPage(onePageDocument.getPage(0))
        }

        val byteArrayOutputStream = new ByteArrayOutputStream()
        pdf.save(byteArrayOutputStream)
        pdf.close()
        loaded.foreach(_.close())

        byteArrayOutputStream.toByteArray
      }

      result match {
        // Appends "uid:message" with no separator after the existing exception text.
        case Failure(e) =>
          (null, exception + s"$uid:${e.getMessage}")
        case Success(content) =>
          (content, exception)
      }

    }, outputDataType)

  /**
   * The UDF's (bytes, exception) tuple fills these two fields by position.
   */
  protected def outputDataType = new StructType()
    .add($(outputCol), BinaryType)
    .add("exception", StringType)
}

object PdfAssembler extends DefaultParamsReadable[PdfAssembler] with Serializable {
  override def load(path: String): PdfAssembler = super.load(path)
}
