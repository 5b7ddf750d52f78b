/*
 * Reads DICOM bytes with the ImageIO DICOM readers, redraws each frame into an image of the
 * configured type, and emits one row per frame carrying the image, the stream metadata as JSON and
 * an accumulated error text. transform makes sure an exception column exists, calls the UDF on the
 * origin, input and exception columns, and explodes the returned array so each element's position
 * becomes the page number. dicomData passes the same input stream to every registered DICOM reader
 * and appends each reader's frames. processImage converts one frame at a time. Failures are logged
 * and become a row with null image and metadata and the error appended to exception.
 */
package com.ixroren.ocr.transformers

import java.awt.Color
import java.awt.image.BufferedImage
import java.io._

import javax.imageio.{ImageIO, ImageReader}
import javax.imageio.stream.ImageInputStream
import org.apache.spark.ml.param.{BooleanParam, Param, ParamMap}
import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import com.ixroren.ocr.schema.Image
import org.apache.spark.ml.util.{DefaultParamsReadable, Identifiable}
import org.apache.spark.sql.types.{ArrayType, StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset}
import com.ixroren.license.Licensed
import com.ixroren.license.scopes.Scopes
import org.dcm4che3.imageio.plugins.dcm.DicomMetaData
import com.ixroren.util.DicomUtils
import org.apache.spark.sql.functions._

import scala.collection.JavaConversions._
import scala.util.{Failure, Success, Try}

/**
  * Extract dicom  files to image regions.
  *
  *
  * @groupname anno Annotator types
  * @groupdesc anno Required input and expected output annotator types
  * @groupname Ungrouped Members
  * @groupname param Parameters
  * @groupname setParam Parameter setters
  * @groupname getParam Parameter getters
  * @groupname Ungrouped Members
  * @groupprio param  1
  * @groupprio anno  2
  * @groupprio Ungrouped 3
  * @groupprio setParam  4
  * @groupprio getParam  5
  * @groupdesc param A list of (hyper-)parameter keys this annotator can take. Users can set and get the parameter values through setters and getters, respectively.
  */
class DicomToImage(override val uid: String) extends BaseImageTransformer with HasInputCol with HasOutputCol with Licensed{

  def this() = this(Identifiable.randomUID("DICOM_TO_IMAGE"))

  override def copy(extra: ParamMap): DicomToImage = defaultCopy(extra)

  final val metadataCol = new Param[String](this, "metadataCol", "Output column name for dicom metatdata")
  final val deIdentifyMetadata = new BooleanParam(this, "deIdentifyMetadata", "Enable/disable deIdentifying Dicom metadata.")

  // keepInput defaults to false, so the raw content column is dropped from the output unless it is
  // enabled.
  setDefault(
    inputCol -> "content",
    outputCol -> "image",
    originCol -> "path",
    metadataCol -> "metadata",
    pageNumCol -> "pagenum",
    imageType -> BufferedImage.TYPE_BYTE_GRAY,
    keepInput -> false,
    deIdentifyMetadata -> false
  )

  override def transformSchema(schema: StructType): StructType =
    super.transformSchema(schema)
      .add(StructField($(metadataCol), StringType, nullable = false ))

  def setMetadataCol(value: String): this.type = set(metadataCol, value)

  def setDeIdentifyMetadata(value: Boolean): this.type = set(deIdentifyMetadata, value)

  override protected def transformUDF =
    udf(
      (path: String, content: Array[Byte], exception : String) =>  {
        dicomData(new ByteArrayInputStream(content), path) match {
          case Failure(e) =>
            log.error(s"Error during extract images from dicom")
            log.error(e.getMessage)
            val sw = new StringWriter
            e.printStackTrace(new PrintWriter(sw))
            log.error(sw.toString)
            // A failed read still yields one row, so the source record is kept with its error text
            // rather than vanishing.
            Seq((null, null, exception + s"${uid}:${e.getMessage}"))
          case Success(null) =>
            Seq((null, null, exception + s"${uid}: Can't open file as image."))
          case Success(value) =>
            value.map {
              // A frame whose read returned null still keeps its metadata; only the image is null.
              case (None,metadata) =>
                (null, metadata, exception + s"${uid}: Can't open file as image. Dicom Modality to Verify (RTSTRUCT,..) ")
              case (Some(img),metadata) =>
                (img, metadata, exception)
            }

        }
      }
      , ArrayType(outputDataType))

  override protected def outputDataType = new StructType()
    .add($(outputCol), Image.columnSchema)
    .add($(metadataCol), StringType).add("exception", StringType)

  override def processImage(path: String, imageReader: ImageReader, index: Int): Option[Image] = {
    // Option turns a null read into None, which becomes the image-less row above.
    val image = Option(imageReader.read(index))
    val resolution = imageResolution(imageReader, index)
    image.map(im => {
      // Drawing onto a white background flattens transparency and converts pixels to $(imageType),
      // grayscale by default.
      val newImage = new BufferedImage(im.getWidth, im.getHeight, $(imageType))
      val g2d = newImage.createGraphics()
      g2d.drawImage(im, 0, 0, Color.WHITE, null)
      g2d.dispose()
      // A frame with no known resolution gets 0.
      Image(path, newImage, resolution.getOrElse(0))
    })

  }

  def dicomData(is: InputStream, path: String): Try[Seq[(Option[Image],String)]] = {
    // The fold starts from an empty success, so with no DICOM reader registered the UDF returns an
    // empty array.
    ImageIO.getImageReadersByFormatName("DICOM").foldLeft[Try[Seq[(Option[Image],String)]]](Success(Seq.empty[(Option[Image],String )] )) {
      (result, ir) =>
        result match {
          case Success(ret ) => {
            // Exceptions thrown inside this block are caught by Try.map and turn the result into a
            // Failure.
            Success(ret).map(_ ++ {
              val iis: ImageInputStream = ImageIO.createImageInputStream(is)
              ir.setInput(iis)
              val metadata = ir.getStreamMetadata.asInstanceOf[DicomMetaData]
              val json = DicomUtils.metadataToJson(metadata,Option($(deIdentifyMetadata)))

              // All frames of one file share the same JSON; a three-frame file gives three tuples
              // with identical metadata. The finally block disposes the reader and closes the
              // stream even when a frame read throws.
              try 0.until(ir.getNumImages(true)).foldLeft(Seq.empty[(Option[Image],String)]
              ) {
                (ret2, index) => ret2 :+
                  ((processImage(path, ir, index), json))
              } finally { ir.dispose(); iis.close() }
            })
          }
          // Once a reader fails, later readers are skipped and the same Failure is carried to the
          // end.
          case Failure(e) => {
            log.error("Error")
            val sw = new StringWriter
            e.printStackTrace(new PrintWriter(sw))
            log.error(sw.toString)
            Failure(e)
          }
          case _ => result
        }
    }
  }
  override def transform(df: Dataset[_]): DataFrame = {
    validateInputCols(df)
    checkValidScopeAndEnvironment(Scopes.ocrInference, Some(df.sparkSession))
    // An existing exception column is reused so earlier errors are prefixed to new ones.
    val dfWithException = Some(df).filter(_.columns.contains("exception")).getOrElse( df.withColumn("exception",lit("")))
    // The struct's image, metadata and exception come first, then the original columns minus the
    // input, page number and old exception, then the page number last; the old exception is
    // dropped because the struct already carries it.
    val selCols = col("tmp_result.*") +:
      df.columns.filterNot(x => x == $(inputCol) & !$(keepInput)).filterNot(_ == $(pageNumCol)).filterNot(_ == "exception").map(df.col) :+ col($(pageNumCol))

    // posexplode_outer keeps rows whose array is empty or null, giving null page number and
    // result.
    dfWithException.select(col("*"), posexplode_outer(
      transformUDF(
        df.col($(originCol)),
        df.col($(inputCol)),col("exception"))
    ).as(Seq($(pageNumCol), "tmp_result"))).select(selCols: _*)

  }
}

/**
 * Companion used to load saved instances with their parameters.
 */
object DicomToImage extends DefaultParamsReadable[DicomToImage] with Serializable {
  override def load(path: String): DicomToImage = super.load(path)
}
