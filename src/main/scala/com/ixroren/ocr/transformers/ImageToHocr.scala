package com.ixroren.ocr.transformers

import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import java.awt.Rectangle

import com.ixroren.ocr.schema.{Image, Rectangle2}
import com.ixroren.ocr.{PageIteratorLevel, PageSegmentationMode}
import org.apache.spark.ml.param._
import org.apache.spark.ml.util.{DefaultParamsReadable, Identifiable}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset, Row}

import scala.util.{Failure, Success, Try}
import com.ixroren.license.Licensed
import com.ixroren.license.scopes.Scopes

/** Extracts hOCR document from image. hOCR is an open standard of data representation for formats such
  * as paragraphs, headings, captions, text, OCR details and others. Hocr stored in Text column in string format.
  *
  * ==Example==
  * {{{
  *    val imageToHocr = new ImageToHocr()
  *      .setInputCol("image")
  *      .setOutputCol("hocr")
  *
  *    val data = Seq("image").toImageDF()
  *
  *    val pipeline = new Pipeline().setStages(Array(
  *      imageToHocr
  *    ))
  *
  *    val result = pipeline.fit(data).transform(data)
  *
  *    result.select("hocr.text").show()
  *    +--------------------+
  *    |                text|
  *    +--------------------+
  *    |<div class='ocr_p...|
  *    |<div class='ocr_p...|
  *    |<div class='ocr_p...|
  *    |<div class='ocr_p...|
  *    +--------------------+
  * }}}
  *
  * @param uid required uid for storing annotator to disk
  * @group transformer
  * @groupname anno Annotator types
  * @groupdesc anno Required input and expected output annotator types
  * @groupname Ungrouped Members
  * @groupname param Parameters
  * @groupname setParam Parameter setters
  * @groupname getParam Parameter getters
  * */
class ImageToHocr(override val uid: String) extends BaseOCRTransformer
  with HasInputCol with HasOutputCol with Licensed {

  def this() = this(Identifiable.randomUID("IMAGE_TO_HOCR"))

  /** @group setParam **/
  def setIgnoreResolution(value: Boolean): this.type = set(ignoreResolution, value)

  /** Ignore resolution from meta data of image. (Default: `false`)
    *
    * @group param
    **/
  final val ignoreResolution = new BooleanParam(this, "ignoreResolution",
    "Ignore resolution from metadata of image.")

  /** Array of OCR params in key=value format. (Default: `Array.empty[String]`)
    *
    * @group param
    **/
  final val ocrParams = new StringArrayParam(this, "ocrParams",
    "Array of OCR params in key=value format.")

  /** @group setParam **/
  def setOcrParams(value: Array[String]): this.type = {
    // Each entry must split on "=" into exactly two parts: "psm=6" passes, "a=b=c" and "a=" fail,
    // and an empty array passes.
    require(value.map(_.split("=").length).forall(_ == 2))
    set(ocrParams, value)
  }

  setDefault(inputCol -> "image",
    pageIteratorLevel -> PageIteratorLevel.BLOCK,
    pageSegMode -> PageSegmentationMode.AUTO,
    outputCol -> "hocr",
    ignoreResolution -> false,
    ocrParams -> Array[String]()
  )

  override def copy(extra: ParamMap): ImageToHocr = defaultCopy(extra)

  override def transformSchema(schema: StructType): StructType = {
    schema.add(StructField($(outputCol), StringType, false))
  }

  /**
   * The _tmp suffix keeps the new result apart from an existing output column until the two are
   * merged.
   */
  def outputDataType: StructType = new StructType()
    .add(s"${$(outputCol)}_tmp", StringType)
    .add("exception", StringType)

  protected def transformUDF(rectangle: Option[Rectangle2] = None): UserDefinedFunction = udf(
    (input: Row, exception: String) =>
      Try {
      logInfo("Run ImageToHocr transformer")
      val image = Image(input)
      val inputImage = image.getAsBufferedImage

      val rect = rectangle match {
        case None =>
          new Rectangle(0, 0, image.width, image.height)
        // A non-positive width or height means the full image size, measured from the given offset
        // rather than reduced by it.
        case Some(r) if r.width <= 0 || r.height <= 0 =>
          new Rectangle(r.x.toInt, r.y.toInt, image.width, image.height)
        case Some(r) =>
          new Rectangle(r.x.toInt, r.y.toInt, r.width.toInt, r.height.toInt)
      }

      val resolution =
        // A resolution of 0 counts as absent, so no resolution is passed on.
        if (!$(ignoreResolution) && image.resolution != 0)
          Option(image.resolution)
        else None

      tesseract().hocr(inputImage, rect, $(pageIteratorLevel), resolution, $(ocrParams))
    } match {
      // A null input row keeps the incoming exception text unchanged, while other failures append
      // the uid and message.
      case Failure(e) =>
        if (input == null)
          (null, exception)
        else
          (null, exception + s"$uid: ${e.getMessage}")
      case Success(hocr) =>
        // A null hOCR result is reported as an error rather than passed through.
        if (hocr == null)
          (null, exception + s"$uid: Error during run ImageToHocr.")
        else
          (hocr, exception)
    }, outputDataType)

  override def transform(dataset: Dataset[_]): DataFrame = {
    val df = withExceptionCol(dataset)
    checkValidScopeAndEnvironment(Scopes.ocrInference, Some(df.sparkSession))
    validateInputCol(df.schema, $(inputCol), Image.columnSchema)

    // The incoming exception column is left out so the one from the UDF struct replaces it, and
    // "tmp_result.*" expands to the temporary output and exception fields.
    val selCols = df.columns.filterNot(_ == "exception") :+ "tmp_result.*"

    val dfWithOutput = Some(df)
      .filter(r => df.columns.contains($(outputCol)))
      .getOrElse(df.withColumn($(outputCol), lit("")))

    // Existing output value, kept when the new hOCR result is empty
    val textCol = if (df.columns.contains($(outputCol)))
      df($(outputCol))
    else
      lit("").as($(outputCol))

    val intermediateRet = dfWithOutput
      .withColumn(
        "tmp_result",
        explode(array(transformUDF()(df.col($(inputCol)), df.col("exception"))))
      )
      .select(selCols.map(col): _*)

    // Results of length 0 or 1, or null, fall back to the existing output value.
    intermediateRet
      .withColumn($(outputCol),
        when(
          length(col(s"${$(outputCol)}_tmp")) > 1,
          col(s"${$(outputCol)}_tmp")
        ).otherwise(textCol).as($(outputCol)))
      .drop(col(s"${$(outputCol)}_tmp"))
  }

}

object ImageToHocr extends DefaultParamsReadable[ImageToHocr] with Serializable {
  override def load(path: String): ImageToHocr = super.load(path)
}
