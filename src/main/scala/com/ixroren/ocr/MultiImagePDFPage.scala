package com.ixroren.ocr

import org.apache.pdfbox.contentstream.PDFStreamEngine
import org.apache.pdfbox.contentstream.operator.state._
import org.apache.pdfbox.contentstream.operator.{DrawObject, Operator}
import org.apache.pdfbox.cos.{COSBase, COSName}
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import java.awt.image.BufferedImage
import java.awt.Color

class MultiImagePDFPage(page: PDPage) extends PDFStreamEngine with ImageProcessing {

  var mergedImage: Option[BufferedImage] = None
  var imageChunks: Seq[(BufferedImage, Float, Float)] = Seq.empty[(BufferedImage, Float, Float)]

  // Only these operators are handled, so the transformation matrix tracks cm, q/Q, gs and Tm
  // changes; without them the recorded chunk positions would be wrong.
  addOperator(new Concatenate())
  addOperator(new DrawObject())
  addOperator(new SetGraphicsStateParameters())
  addOperator(new Save())
  addOperator(new Restore())
  addOperator(new SetMatrix())

  /** Try to merge all the sub images (when it's need it)
   *
   * Sometimes, PDF stored small chunks of images. As result, if we pick the XObjectImage, we
   * don't have a full view of the image/object in the page. In this case, we merge the chunks
   * to have a full version of the image to apply OCR.
   *
   * When the page holds a single image, that image is returned converted to grayscale.
   * The result is computed once and cached. **/
  def getMergedImages(): Option[BufferedImage] = {
    mergedImage.orElse {
      processPage(page)

      // With no images found, the result stays None.
      if (imageChunks.size > 1) {
        mergedImage = Some(mergeChunks)
      } else {
        mergedImage = imageChunks.headOption.map(_._1).map(img => convertToGrayScale(img))
      }

      mergedImage
    }
  }

  override protected def processOperator(operator: Operator, operands: java.util.List[COSBase]): Unit = {

    if ("Do".equals(operator.getName)) {
      val objectName = operands.get(0).asInstanceOf[COSName]
      val xobject = getResources.getXObject(objectName)

      xobject match {
        case image: PDImageXObject =>
          val ctmNew = getGraphicsState.getCurrentTransformationMatrix
          // The translation of the current matrix is the chunk's lower-left corner in page space;
          // only its Y is used for ordering.
          imageChunks = imageChunks :+ (image.getImage, ctmNew.getTranslateX, ctmNew.getTranslateY)
        // Images inside form XObjects are collected through the same operator handling.
        case form: PDFormXObject => showForm(form)
      }
    } else {
      super.processOperator(operator, operands)
    }
  }

  private def mergeChunks: BufferedImage = {

    // Ensure Y coordinate order (from top to bottom of the page).
    // Note: Origin(0, 0) is bottom-left corner
    val sortedChunks = imageChunks
      .sortBy { case (_, _, y) => y }
      .reverse
      .map { case (img, _, _) => img}

    // Create the final image
    val maxWidth = imageChunks.map { case (image, _, _) => image.getWidth() }.max
    // Chunks are stacked vertically, so heights add while the width is the widest chunk: 600x100
    // and 500x200 give 600x300.
    val totalHeight = imageChunks.map { case (image, _, _) => image.getHeight() }.sum

    val combined = new BufferedImage(maxWidth, totalHeight, BufferedImage.TYPE_BYTE_GRAY)

    // Merge images into the final one
    val g2d = combined.createGraphics()
    var currentY = 0
    sortedChunks.foreach { chunk =>
      // Transparent pixels are painted white.
      g2d.drawImage(chunk, 0, currentY, Color.WHITE, null)
      currentY += chunk.getHeight()
    }
    g2d.dispose()

    combined
  }
}
