package com.ixroren.ocr.transformers

import java.io.{PrintWriter, StringReader, StringWriter}

import com.ixroren.license.Licensed
import com.ixroren.license.scopes.Scopes
import com.ixroren.ocr.schema.Image
import com.ixroren.ocr.transformers.param.HasInputValidator
import com.ixroren.util.DicomUtils
import org.apache.commons.io.output.ByteArrayOutputStream
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.{Param, ParamMap}
import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import org.apache.spark.ml.util.{DefaultParamsReadable, DefaultParamsWritable, Identifiable}
import org.apache.spark.sql._
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.{col, collect_list, concat_ws, lit, udf}
import org.apache.spark.sql.types.{BinaryType, StringType, StructField, StructType}
import org.dcm4che3.image.BufferedImageUtils
import org.dcm4che3.io.DicomOutputStream
import org.dcm4che3.json.JSONReader

import javax.json.Json

/**
  * Saves images as binary dicom files.
  */
class ImageToDicom(override val uid: String)
  extends Transformer
    with HasInputValidator
    with DefaultParamsWritable
    with HasInputCol
    with HasOutputCol
    with Licensed {

  def this() = this(Identifiable.randomUID("IMAGE_TO_DICOM_TRANSFORMER"))

  final val originCol = new Param[String](this, "originCol", "Input column name with original path of file.")
  final val inputMetadata = new Param[String](this, "inputMetadata", "Input column name for dicom metatdata")

  setDefault(inputCol -> "image", outputCol -> "dicom", inputMetadata -> "metadata", originCol -> "path")

  override def copy(extra: ParamMap): ImageToDicom = defaultCopy(extra)

  override def transformSchema(schema: StructType): StructType = {
    validateInputCol(schema, $(inputCol), Image.columnSchema)
    validateInputCol(schema, $(originCol), StringType)
    // One row per origin: its path, then the DICOM file (null on failure) and the exception text.
    StructType(schema($(originCol)) +: outputDataType.fields)
  }

  def setInputCol(value: String): this.type = set(inputCol, value)

  def setOutputCol(value: String): this.type = set(outputCol, value)

  def setOriginCol(value: String): this.type = set(originCol, value)

  def setInputMetadata(value: String): this.type = set(inputMetadata, value)

  def transform(df: Dataset[_]): DataFrame = {
    checkValidScopeAndEnvironment(Scopes.ocrInference, Some(df.sparkSession))
    transformSchema(df.schema)

    // Adds an empty exception column when absent, so the concatenation below always has a column
    // to read.
    val dfWithException = Some(df)
      .filter(_ => df.columns.contains("exception"))
      .getOrElse(df.withColumn("exception", lit("")))

    // One output row per origin path: all its images go into a single DICOM data set, and the
    // exception texts are joined with no separator.
    dfWithException
      .groupBy($(originCol))
      .agg(
        collect_list($(inputCol)).as("images"),
        collect_list($(inputMetadata)).as($(inputMetadata)),
        concat_ws("", collect_list("exception")).as("exception"))
      .select(col("*"), transformUDF(col("images"), col($(inputMetadata)), col("exception")).as("tmp_result"))
      .select(col($(originCol)), col(s"tmp_result.*"))
  }

  protected def transformUDF: UserDefinedFunction = udf(
    (images: Seq[Row], metadata: Seq[String], exception: String) => {
      import scala.util.{Failure, Success, Try}

      Try {

        val byteArrayOutputStream = new ByteArrayOutputStream()
        val dos = new DicomOutputStream(byteArrayOutputStream, "1.2.840.10008.1.2.1")

        // One data set per path: the first metadata among its rows (collect_list skips nulls), or
        // fresh file meta when it has none, with the pixel module of the images and the pixel data
        // of all frames in order.
        val updatedMeta = lift(metadata).headOption.flatten match {
          case None =>
            log.info("Create new Dicom file meta.")
            DicomUtils.initFileMetaInformation
          case Some(meta) =>
            val reader = new StringReader(meta)
            val json = new JSONReader(Json.createParser(reader))

            val attrs = json.readDataset(null)
            val fmi = json.getFileMetaInformation
            // The parsed dataset attributes are merged into the file meta object, which is
            // then written as one dataset.
            fmi.addAll(attrs)
            fmi
        }

        // The pixel module is rebuilt from the images, so the windowing values from the source
        // metadata are dropped.
        updatedMeta.remove(org.dcm4che3.data.Tag.WindowCenter)
        updatedMeta.remove(org.dcm4che3.data.Tag.WindowWidth)
        val frames = images.map(img => BufferedImageUtils.toImagePixelModule(Image(img).getAsBufferedImage, updatedMeta)
          .getBytes(org.dcm4che3.data.Tag.PixelData))

        updatedMeta.setInt(org.dcm4che3.data.Tag.NumberOfFrames, org.dcm4che3.data.VR.IS, images.size)
        updatedMeta.setBytes(org.dcm4che3.data.Tag.PixelData,
          if (updatedMeta.getInt(org.dcm4che3.data.Tag.BitsAllocated, 16) == 8) org.dcm4che3.data.VR.OB else org.dcm4che3.data.VR.OW,
          frames.flatten.toArray)
        updatedMeta.writeTo(dos)

        // Closing flushes the DICOM stream, so the bytes must be read only after it.
        dos.close()

        byteArrayOutputStream.toByteArray

      } match {
        case Failure(e) => {
          log.error("Error during storing images to dicom")
          log.error(e.getMessage)
          val sw = new StringWriter
          e.printStackTrace(new PrintWriter(sw))
          log.error(sw.toString)

          (null, s"$exception" + this.uid + ":" + e.getMessage)
        }
        case Success(content) => (content, exception)
      }

    }, outputDataType)

  /**
   * A null metadata string becomes None, so the file gets new file meta instead of being parsed.
   */
  private def lift[A](a:Iterable[A]): Iterable[Option[A]] =
    a.map(Option(_))

  protected def outputDataType = new StructType()
    .add(StructField($(outputCol), BinaryType))
    .add(StructField("exception", StringType, true))

}

object ImageToDicom extends DefaultParamsReadable[ImageToDicom] with Serializable {
  override def load(path: String): ImageToDicom = super.load(path)
}
