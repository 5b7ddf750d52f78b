/*
 * Extends Spark DataFrames with image handling: decoding raw bytes into image structs, saving
 * image structs to temporary files, and rendering an HTML preview. The implicit ImageDataFrame
 * needs an implicit SparkSession, whose implicits provide the encoders for its map steps. asImage
 * produces the single struct column that storeImage and showImage later read back through
 * Image(row). showImage writes files on the driver, while storeImage writes them wherever each
 * task runs.
 */
package com.ixroren.ocr

import java.awt.image.BufferedImage
import java.io.{ByteArrayInputStream, File}
import java.nio.file.{Files, Paths}
import java.util.UUID

import javax.imageio.ImageIO
import com.ixroren.ocr.schema.Image
import org.apache.spark.sql.{DataFrame, Dataset, Row, SparkSession}
import org.apache.spark.sql.functions.struct

object OcrContext {

  object implicits {

    implicit class ImageDataFrame(val df: DataFrame)(implicit val spark: SparkSession) {

      /**
       * Each row's contentCol bytes are decoded by ImageIO.read and paired with pathCol.
       * struct("*") then wraps every field of the mapped Image into one column, so the result has
       * only outputCol.
       */
      def asImage(outputCol: String="image", contentCol: String = "content", pathCol: String = "path"): DataFrame = {

        import spark.implicits._

        df.map { row =>
          val img = ImageIO.read(new ByteArrayInputStream(row.getAs[Array[Byte]](contentCol)))
          Image(row.getAs[String](pathCol), img)
        }.select(struct("*").as(outputCol))
      }

      /**
       * The temp file is created inside the map, so it lands on the local disk of whichever
       * executor runs the task. The returned dataset holds one absolute path per row, such as
       * /tmp/sparknlp_ocr_123.png.
       */
      def storeImage(inputColumn:String, formatName: String = "png", prefix:String="sparknlp_ocr_"): Dataset[String] = {
        import spark.implicits._
        df.select(inputColumn).map { im =>
          val image = Image(im.getAs[Row](0))

          val inputImage = image.getAsBufferedImage
          val tmpFile = Files.createTempFile(prefix, s".$formatName").toAbsolutePath.toString

          val fileout = new File(tmpFile)
          ImageIO.write(inputImage, formatName, fileout)
          tmpFile
        }
      }

      def showImage(field: String = "image", limit: Integer = 5, width: String = "800", show_meta: Boolean = true)(implicit displayHtmlFunction: String => Unit): Unit = {

        val tempPath = "/tmp"
        val tempPathDbfs = "/dbfs/FileStore/tmp"
        // Both directories are created up front because Files.move below fails when the target
        // directory is missing.
        if (!Files.exists(Paths.get(tempPath)))
          new File(tempPath).mkdirs()
        if (!Files.exists(Paths.get(tempPathDbfs)))
          new File(tempPathDbfs).mkdirs()

        val images = df
          .limit(limit)
          .select(field)
          .collect()
          .map { row =>
            val image = Image(row.getAs[Row](0))
            val inputImage: BufferedImage = image.getAsBufferedImage

            // The random name keeps files distinct across rows and calls. Files.move without
            // REPLACE_EXISTING throws if the target already exists.
            val fileName = s"${UUID.randomUUID.toString}.png"
            val tmpFile = s"$tempPath/$fileName"
            val tmpFileDbfs = s"$tempPathDbfs/$fileName"

            // Write locally, then move under the FileStore so it is served at /files/tmp/
            val fileout = new File(tmpFile)
            val fileoutDbfs = new File(tmpFileDbfs)
            ImageIO.write(inputImage, "png", fileout)
            Files.move(fileout.toPath, fileoutDbfs.toPath)

            // The mode lookup uses Map apply, so it throws for any mode outside the four keys of
            // IMAGE_MODE_DISPLAY_MAP.
            val metadata = if (show_meta) {
              s"""
             <li style='padding: 20px; background-color: rgba(0,0,0,.03);'>
               <ul style='padding-inline-start: 0px;list-style-type:none;'>
                 <li><b>Origin:</b> ${escapeHtml(image.origin)}</li>
                 <li><b>Resolution:</b> ${image.resolution} dpi</li>
                 <li><b>Width:</b> ${image.width} px</li>
                 <li><b>Height:</b> ${image.height} px</li>
                 <li><b>Mode:</b> ${IMAGE_MODE_DISPLAY_MAP(image.mode)}</li>
                 <li><b>Number of channels:</b> ${image.nChannels}</li>
                </ul>
             </li>"""
            } else {
              ""
            }

            // Each image contributes its optional metadata item plus an img item. mkString joins
            // them with no separator inside the outer list.
            s"""$metadata
        <li style='padding: 10px; background-color: rgba(0,0,0,.01);'>
           <img src ='/files/tmp/$fileName' width='$width'>
        </li>"""
        }.mkString
        displayHtmlFunction(s"<ul style='list-style-type:none; padding-inline-start: 0px;'>$images</ul>")
      }
    }

  }

  // Display names of image modes
  val IMAGE_MODE_DISPLAY_MAP = Map(
                                   BufferedImage.TYPE_BYTE_GRAY -> "Greyscale",
                                   BufferedImage.TYPE_BYTE_BINARY -> "Binary",
                                   BufferedImage.TYPE_3BYTE_BGR -> "RGB",
                                   BufferedImage.TYPE_4BYTE_ABGR -> "RGB with alpha channel")

  /**
   * A null origin becomes an empty string. Otherwise each character is replaced by its entity, so
   * "a<b" becomes "a&lt;b".
   */
  private def escapeHtml(text: String): String =
    if (text == null) "" else text.flatMap {
      case '&' => "&amp;"
      case '<' => "&lt;"
      case '>' => "&gt;"
      case '"' => "&quot;"
      case '\'' => "&#39;"
      case c => c.toString
    }

}
