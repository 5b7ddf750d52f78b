/*
 * A Spark ML transformer that turns PowerPoint file bytes into PDF bytes. transform checks the
 * license scope and the schema, then passes the origin path and content columns to a UDF. The UDF
 * picks the legacy or XML slide reader by the path's suffix and draws each slide onto a zoomed
 * image with graphicsFlow. pdfFlow places each image as a borderless cell in a one-column table,
 * and the table is written to an in-memory PDF. The UDF returns a one-element array of (pdf,
 * exception) structs, which is exploded and flattened into columns, with the input column dropped.
 */
package com.ixroren.ocr.transformers

import java.awt.image.BufferedImage
import java.awt.{Color, Graphics2D, RenderingHints}
import java.io.{ByteArrayInputStream, PrintWriter, StringWriter}

import com.itextpdf.text.pdf.{PdfPCell, PdfPTable, PdfWriter}
import com.itextpdf.text.{Document, Image, Rectangle}
import com.ixroren.license.Licensed
import com.ixroren.license.scopes.Scopes
import com.ixroren.ocr.transformers.param.HasInputValidator
import org.apache.commons.io.output.ByteArrayOutputStream
import org.apache.poi.hslf.usermodel.HSLFSlideShow
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import org.apache.spark.ml.param.{Param, ParamMap}
import org.apache.spark.ml.util.{DefaultParamsReadable, DefaultParamsWritable, Identifiable}
import org.apache.spark.sql.functions.{col, explode_outer, udf}
import org.apache.spark.sql.types.{ArrayType, BinaryType, StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset}
import java.awt.geom.{AffineTransform, Rectangle2D}

import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}

/** Converts Power Point document files to PDF using Apache POI library under the hood.
  * Supports both PPTX and PPT file formats.
  */
class PptToPdf(override val uid: String) extends Transformer
  with HasInputValidator
  with DefaultParamsWritable
  with HasInputCol with HasOutputCol
  with Licensed {

  def this() = this(Identifiable.randomUID("PPT_TO_PDF_TRANSFORMER"))

  override def copy(extra: ParamMap): PptToPdf = defaultCopy(extra)

  /**
   * Element type of the UDF's result array: the PDF bytes under the outputCol name, plus an
   * "exception" string. The `tmp_result.*` selection turns these two fields into top-level
   * columns.
   */
  protected def outputDataType = new StructType()
    .add($(outputCol), BinaryType).add("exception", StringType)

  /**
   * Requires inputCol to be binary and originCol to be a string, and adds outputCol as
   * non-nullable binary.
   */
  override def transformSchema(schema: StructType): StructType = {
    validateInputCol(schema, $(inputCol), BinaryType)
    validateInputCol(schema, $(originCol), StringType)
    schema.add(StructField($(outputCol), BinaryType, false))
  }

  final val originCol = new Param[String](this, "originCol", "Input column name with original path of file.")

  // Defaults read bytes from "content" and the file name from "path", and write the PDF to "pdf".
  setDefault(inputCol -> "content", outputCol -> "pdf", originCol -> "path")

  def setOriginCol(value: String): this.type = set(originCol, value)

  def setInputCol(value: String): this.type = set(inputCol, value)

  def setOutputCol(value: String): this.type = set(outputCol, value)

  /**
   * The pixel size is the slide size times zoom, rounded up. For example, a 720x540 slide at 1.2
   * gives an 864x648 image. The scale transform lets slides draw in slide units.
   */
  protected def graphicsFlow(width: Int, height: Int, zoom: Float = 1.2f): (BufferedImage, Graphics2D) = {
    val img = new BufferedImage(Math.ceil(width*zoom).toInt, Math.ceil(height*zoom).toInt, BufferedImage.TYPE_INT_ARGB)
    val graphics = img.createGraphics()
    val at = new AffineTransform()
    at.scale(zoom, zoom)
    graphics.setTransform(at)

    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
    graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
    graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
    graphics.setRenderingHint(RenderingHints.KEY_TEXT_LCD_CONTRAST, 150)

    // default rendering color is black, change it to white.
    graphics.setPaint(Color.white)
    // The fill uses the unscaled width and height because the transform applies the zoom, so it
    // covers the whole image. An ARGB image otherwise starts transparent.
    graphics.fill(new Rectangle2D.Float(0, 0, width, height))
    (img, graphics)
  }

  def pdfFlow(img: BufferedImage, table: PdfPTable): Unit = {
    val slideImage = Image.getInstance(img, null)
    // The true flag fits the image to the cell width, so every slide fills one full-width table
    // row.
    val pdfCell = new PdfPCell(slideImage, true)

    pdfCell.setPaddingBottom(0)
    pdfCell.setPaddingTop(0)
    pdfCell.setPaddingLeft(0)
    pdfCell.setPaddingRight(0)
    pdfCell.setBorderWidthBottom(0)
    pdfCell.setBorderWidthTop(0)
    pdfCell.setBorderWidthLeft(0)
    pdfCell.setBorderWidthRight(0)
    // Padding and borders are zeroed so only the slide image appears in each row.
    pdfCell.setBorderWidth(0)

    table.addCell(pdfCell)
    img.flush()
  }

  protected def transformUDF = udf(
    (path: String, content: Array[Byte]) => {
      log.info("Run PptToPdf")

      val pagesTry = Try {
        val pdfDoc = new Document()
        val byteArrayOutputStream = new ByteArrayOutputStream()
        val pdfWriter = PdfWriter.getInstance(pdfDoc, byteArrayOutputStream)
        val is = new ByteArrayInputStream(content)

        pdfWriter.open()

        // A single column, so each added cell becomes its own row, in slide order.
        val table = new PdfPTable(1)

        // The suffix test is case-sensitive. "pptx" does not end with "ppt", so XML files fall
        // through to the next branch.
        if(path.endsWith("ppt")){
          // reading ppt file
          val ss = new HSLFSlideShow(is)
          val pg = ss.getPageSize
          logInfo(s"pg... ${pg.getWidth} ${pg.getHeight}")
          // The PDF page takes the slide dimensions before the document is opened below.
          pdfDoc.setPageSize(new Rectangle(pg.getWidth.toFloat, pg.getHeight.toFloat))
          //    use powerpoint library to parse ppt and read slides
          val slides = ss.getSlides.asScala.toArray
          slides.foreach{slide =>
            // convert slides to images
            val (img, graphics) = graphicsFlow(pg.width, pg.height)
            slide.draw(graphics)
            graphics.dispose()
            pdfFlow(img, table)
          }
          ss.close()
        } else if(path.endsWith("pptx")){
          // reading pptx file
          val xss = new XMLSlideShow(is)
          val xpg = xss.getPageSize
          logInfo(s"pg... ${xpg.getWidth} ${xpg.getHeight}")
          pdfDoc.setPageSize(new Rectangle(xpg.getWidth.toFloat, xpg.getHeight.toFloat))
          //    use powerpoint library to parse pptx and read slides
          val xslides = xss.getSlides.asScala.toArray
          xslides.foreach{ xslide =>
            // convert xslides to images
            val (ximg, xgraphics) = graphicsFlow(xpg.width, xpg.height)
            xslide.draw(xgraphics)
            xgraphics.dispose()
            pdfFlow(ximg, table)
          }
          xss.close()
        }
        // The table must be added before the document closes, and the bytes are read only after
        // both closes so the PDF is complete.
        // Opened only now, so the first page already has the slide size.
        pdfDoc.open()
        pdfDoc.add(table)
        pdfDoc.close()
        pdfWriter.close()

        byteArrayOutputStream.toByteArray
      }

      // On failure, the full stack trace is logged. The row gets a null PDF and an exception of
      // the form "uid:message".
      pagesTry match {
        case Failure(e) =>
          log.error(s"Found a problem trying to open file ${path} because of ${e.getMessage}")
          val sw = new StringWriter()
          e.printStackTrace(new PrintWriter(sw))
          log.error(sw.toString)

          log.error(pagesTry.toString)
          Seq((null, s"${uid}:${e.getMessage}"))
        // Success carries the bytes with a null exception. Both branches return exactly one
        // element, so each input row yields one output row.
        case Success(content) => Seq((content, null))
      }
    }: Seq[(Array[Byte], String)], ArrayType(outputDataType))

  def transform(df: Dataset[_]): DataFrame = {
    // The license scope is checked before the schema or any data is touched.
    checkValidScopeAndEnvironment(Scopes.ocrInference, Some(df.sparkSession))

    transformSchema(df.schema)

    // Keeps every column except inputCol and adds the exploded struct as tmp_result. explode_outer
    // would also keep rows whose array is empty or null.
    val explodedCols = df.columns.filterNot(_ == $(inputCol)).map(col) :+
      explode_outer(transformUDF(df.col($(originCol)), df.col($(inputCol)))).as("tmp_result")

    val selCols = df.columns.filterNot(_ == $(inputCol)).map(col) :+
      col("tmp_result.*")

    // The first select explodes, and the second flattens tmp_result into its fields.
    df.select(explodedCols: _*).select(selCols: _*)
  }
}

/**
 * Companion used to reload a saved transformer with its params.
 */
object PptToPdf extends DefaultParamsReadable[PptToPdf] with Serializable {
  override def load(path: String): PptToPdf = super.load(path)
}
