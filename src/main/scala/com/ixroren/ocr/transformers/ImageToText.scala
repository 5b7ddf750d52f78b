/*
 * Runs OCR over an image column in a Spark ML transformer and writes recognized text, a confidence
 * score and word positions into new columns. transform first ensures an exception column exists,
 * checks the license scope and the input schema, then applies the row UDF built by transformUDF.
 * The UDF returns one struct holding temporary text and position fields, confidence and the
 * exception string. When keepLayout is set, the page matrix is passed through
 * PDFLayoutTextStripper to rebuild spacing. Finally the temporary fields are merged with any
 * existing text and position columns.
 */
package com.ixroren.ocr.transformers

import com.ixroren.license.Licensed
import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import com.ixroren.ocr.schema.Rectangle2
import com.ixroren.ocr.{PageIteratorLevel, PageSegmentationMode}
import com.ixroren.ocr.pdf.PDFLayoutTextStripper
import com.ixroren.ocr.schema.{Image, PageMatrix}
import com.ixroren.license.scopes.Scopes.ocrInference
import org.apache.spark.ml.param._
import org.apache.spark.ml.util.{DefaultParamsReadable, Identifiable}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.types.{DoubleType, StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset, Row, functions}

import scala.util.{Failure, Success, Try}

/**
 * Tesseract settings such as pageIteratorLevel and pageSegMode come from BaseOCRTransformer; the
 * params below only shape output and layout handling.
 */
class ImageToText(override val uid: String)
  extends BaseOCRTransformer with HasInputCol with HasOutputCol with Licensed {

  def this() = this(Identifiable.randomUID("IMAGE_TO_TEXT"))

  final val includeConfidence = new BooleanParam(this, "includeConfidence", "Enable/disable compute confidence.")
  final val confidenceCol = new Param[String](this, "confidenceCol", "Output confidence column name")
  final val confidenceThreshold = new IntParam(this, "confidenceThreshold", "Confidence threshold")

  final val ignoreResolution = new BooleanParam(this, "ignoreResolution", "Ignore resolution from metadata of image.")
  final val ocrParams = new StringArrayParam(this, "ocrParams", "Array of OCR params in key=value format.")
  final val positionsCol = new Param[String](this, "positionsCol", "Output column name for positions")
  final val pdfCoordinates = new BooleanParam(this, "pdfCoordinates", "Transform coordinates in positions to PDF points")
  final val withSpaces = new BooleanParam(this, "withSpaces", "Include spaces to output positions")
  final val keepLayout = new BooleanParam(this, "keepLayout", "Keep layout of text at result")
  final val outputSpaceCharacterWidth = new IntParam(this, "outputSpaceCharacterWidth", "Output space character width in pts for layout keeper")

  override def copy(extra: ParamMap): ImageToText = defaultCopy(extra)

  setDefault(
    inputCol -> "image",
    pageIteratorLevel -> PageIteratorLevel.BLOCK,
    pageSegMode -> PageSegmentationMode.AUTO,
    includeConfidence -> true,
    outputCol -> "text",
    positionsCol -> "positions",
    confidenceCol -> "confidence",
    confidenceThreshold -> 0,
    ignoreResolution -> false,
    ocrParams -> Array.empty[String],
    pdfCoordinates -> false,
    withSpaces -> false,
    keepLayout -> false,
    outputSpaceCharacterWidth -> 8
  )

  def setIncludeConfidence(value: Boolean): this.type = set(includeConfidence, value)

  def setConfidenceCol(value: String): this.type = set(confidenceCol, value)

  def setConfidenceThreshold(value: Int): this.type = set(confidenceThreshold, value)

  def setIgnoreResolution(value: Boolean): this.type = set(ignoreResolution, value)

  /**
   * Each entry must split on "=" into exactly two parts: "psm=6" passes, while "a=b=c" (three
   * parts), "flag" (one) and "a=" (one, since Java's split drops trailing empty strings) make
   * require throw.
   */
  def setOcrParams(value: Array[String]): this.type = {
    require(value.map(_.split("=").length).forall(_ == 2))
    set(ocrParams, value)
  }

  def setPositionsCol(value: String): this.type = set(positionsCol, value)

  def setPdfCoordinates(value: Boolean): this.type = set(pdfCoordinates, value)

  def setWithSpaces(value: Boolean): this.type = set(withSpaces, value)

  def setKeepLayout(value: Boolean): this.type = set(keepLayout, value)

  def setOutputSpaceCharacterWidth(value: Int): this.type = set(outputSpaceCharacterWidth, value)

  /**
   * Declares the three output columns as non-nullable, although the UDF can put nulls in them when
   * OCR fails.
   */
  override def transformSchema(schema: StructType): StructType = {
    schema
      .add(StructField($(outputCol), StringType, false))
      .add(StructField($(confidenceCol), DoubleType, false))
      .add(StructField($(positionsCol), PageMatrix.dataType, false))
  }

  /**
   * The struct the UDF returns; text and positions get a "_tmp" suffix so they can sit beside
   * existing columns of the same name until transform merges them, while confidence lands under
   * its final name.
   */
  def outputDataType: StructType = {
      new StructType()
        .add($(outputCol) + "_tmp", StringType)
        .add($(confidenceCol), DoubleType)
        .add($(positionsCol) + "_tmp", PageMatrix.dataType)
        .add("exception", StringType)
  }

  protected def transformUDF(rectangle: Option[Rectangle2]=None): UserDefinedFunction = functions.udf(
    (input: Row, exception:String) => {
      Try {
        logInfo("Run ImageToText transformer")
        val image = Image.apply(input)
        val inputImage = image.getAsBufferedImage

        // With no rectangle the whole image is read. A rectangle with no positive width or height
        // keeps only its origin: x=10, y=20, width=0 gives Rectangle(10, 20, image.width,
        // image.height), which can extend past the image edge.
        val rect = rectangle match {
          case None => new java.awt.Rectangle(0, 0, image.width, image.height)
          case Some(r) if r.width <= 0 || r.height <= 0 =>
            new java.awt.Rectangle(r.x.toInt, r.y.toInt, image.width, image.height)
          case Some(r) => new java.awt.Rectangle(r.x.toInt, r.y.toInt, r.width.toInt, r.height.toInt)
        }
        // A resolution of 0 in the image metadata is treated as unknown, so no resolution is
        // passed to Tesseract.
        val resolution = {
          if (!$(ignoreResolution) && image.resolution != 0)
            Some(image.resolution)
          else None
        }

        // Layout rebuilding needs word-level boxes, so keepLayout overrides the configured
        // iterator level with WORD.
        val (text, confidence, pageMatrix) = tesseract.doOCR(
          inputImage,
          rect,
          if (getOrDefault(keepLayout)) PageIteratorLevel.WORD else $(pageIteratorLevel),
          $(includeConfidence),
          $(confidenceThreshold),
          resolution,
          $(ocrParams),
          $(pdfCoordinates),
          $(withSpaces))

        if (getOrDefault(keepLayout)) {
          val stripper = new PDFLayoutTextStripper

          // This flag is set on PDFLayoutTextStripper itself rather than on the new instance, so
          // it persists for later uses of the class.
          PDFLayoutTextStripper.FROM_PAGE_MATRIX = true

          stripper.setCurrentPageWidth(image.width)

          PDFLayoutTextStripper.setOutputSpaceCharacterWidth(getOrDefault(outputSpaceCharacterWidth))

          val res = stripper.getText(pageMatrix, image.width, image.height)
          (res, confidence, pageMatrix)
        } else {
          (text, confidence, pageMatrix)
        }
      } match {
        // errors are appended to the incoming exception column instead of failing the job
        case Failure(_) if input==null => (null, null, null, exception)
        // The error is appended to the incoming exception string, prefixed by this transformer's
        // uid, so several stages can record their failures in one column.
        case Failure(e) => (null, null, null, exception + s"$uid: ${e.getMessage}")
        case Success(null) => (null, null, null, exception + s"$uid: Error during run ImageToText.")
        // The single page matrix is wrapped in a one-element array to fill the positions field.
        case Success((text, confidence, pageMatrix)) => (text, confidence, Array(pageMatrix), exception)
      }
    }, outputDataType)

  /**
   * The exception column must exist before the UDF runs, because the UDF takes it as an input and
   * returns its updated value.
   */
  override def transform(dataset: Dataset[_]): DataFrame = {
    val df = withExceptionCol(dataset)
    checkValidScopeAndEnvironment(ocrInference, Some(df.sparkSession))
    validateInputCol(df.schema, $(inputCol), Image.columnSchema)
    import df.sparkSession.implicits._
    // The original exception column is left out because tmp_result.* brings back the updated one.
    val selCols = df.columns.filterNot(_=="exception") :+ "tmp_result.*"
    val dfWithOutput =
      if (df.columns.contains($(outputCol))) df
      else df.withColumn($(outputCol), functions.lit(""))
    val positionCol =
      if (df.columns.contains($(positionsCol))) df($(positionsCol))
      else functions.lit(null).cast(PageMatrix.dataType).as($(positionsCol))
    // Fallback text when OCR yields nothing: the existing output column if present, otherwise an
    // empty string.
    val textCol =
      if (df.columns.contains($(outputCol))) df($(outputCol))
      else functions.lit("").as($(outputCol))

    // explode over a one-element array yields exactly one row per input row; the select then
    // flattens the struct's fields into top-level columns.
    val intermediateRet = dfWithOutput.withColumn("tmp_result", functions.explode(functions.array(transformUDF()(df.col($(inputCol)), df.col("exception")))))
      .select(selCols.map(c => functions.col(c)): _*)

    // keep the previous text and positions when OCR produced no meaningful text
    intermediateRet
      .withColumn($(outputCol), functions.when(functions.length(functions.col($(outputCol)+"_tmp"))>1, functions.col($(outputCol)+"_tmp")).otherwise(textCol).as($(outputCol)))
      .withColumn($(positionsCol), functions.when(functions.length(functions.col($(outputCol)+"_tmp"))>1, functions.col($(positionsCol)+"_tmp")).otherwise(positionCol).as($(positionsCol)))
      .drop(functions.col($(outputCol)+"_tmp"))
      .drop(functions.col($(positionsCol)+"_tmp"))
  }

}

/**
 * Lets a saved ImageToText be restored from its persisted params with ImageToText.load(path).
 */
object ImageToText extends DefaultParamsReadable[ImageToText] with Serializable {
  override def load(path: String): ImageToText = super.load(path)
}
