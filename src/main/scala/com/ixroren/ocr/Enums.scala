package com.ixroren.ocr

import java.awt.image.BufferedImage

object PageSegmentationMode {

  val OSD_ONLY = 0 //Orientation and script detection (OSD) only.

  val AUTO_OSD = 1 //Automatic page segmentation with OSD.

  val AUTO_ONLY = 2 //Automatic page segmentation, but no OSD, or OCR.

  val AUTO = 3 //Fully automatic page segmentation, but no OSD.

  val SINGLE_COLUMN = 4 // Assume a single column of text of variable sizes.

  val SINGLE_BLOCK_VERT_TEXT = 5 //Assume a single uniform block of vertically aligned text.

  val SINGLE_BLOCK = 6 // Assume a single uniform block of text.

  val SINGLE_LINE = 7 //Treat the image as a single text line.

  val SINGLE_WORD = 8 //Treat the image as a single word.

  val CIRCLE_WORD = 9 //Treat the image as a single word in a circle.

  val SINGLE_CHAR = 10 // Treat the image as a single character.

  val SPARSE_TEXT = 11 //Sparse text. Find as much text as possible in no particular order.

  val SPARSE_TEXT_OSD = 12 //Sparse text with OSD.

}

object EngineMode {
  val TESSERACT_ONLY = 0
  val LSTM_ONLY = 1
  val TESSERACT_LSTM_COMBINED = 2

  val DEFAULT = 3

}

object PageIteratorLevel {
  val BLOCK = 0
  val PARAGRAPH = 1
  val TEXTLINE = 2
  val WORD = 3
  val SYMBOL = 4
}


object Kernels {
  val SQUARED = 0
}

object OCRMethod {
  val TEXT_LAYER = "text"
  val IMAGE_LAYER = "image"
  val IMAGE_FILE = "image_file"
}

object NoiseMethod {
  val VARIANCE = "variance"
  val RATIO = "ratio"
}

/**
 * These values equal the java.awt.image.BufferedImage type constants of the same names.
 */
object ImageType {
  val TYPE_BYTE_GRAY = BufferedImage.TYPE_BYTE_GRAY
  val TYPE_BYTE_BINARY = BufferedImage.TYPE_BYTE_BINARY
  // RGB
  val TYPE_3BYTE_BGR = BufferedImage.TYPE_3BYTE_BGR
  // ARGB
  val TYPE_4BYTE_ABGR = BufferedImage.TYPE_4BYTE_ABGR
}

object CropSquareType {
  /**
   * fromCropType looks objects up by cropSquareType, so each case object needs a distinct code.
   */
  abstract class CropSquareType(val cropSquareType: Int) {
    /**
      * Return a tuple of the start_x, start_y, length, breadth of a new image crop according to input image's width
      * and height.
      *
      * @param width Input image's width
      * @param height Input image's height
      * @return A tuple of the start_x, start_y, length, breadth
      */
    def squareCoords(width: Int, height: Int): (Int, Int, Int, Int)
  }
  case object TOP_LEFT extends CropSquareType(1) {
    override def squareCoords(width: Int, height: Int): (Int, Int, Int, Int) = {
      // The side is the shorter dimension, so the crop always fits inside the image; for square
      // input every variant returns (0, 0, side, side).
      val smallestDimension = Integer.min(width, height)
      (0, 0, smallestDimension, smallestDimension)
    }
  }
  case object TOP_CENTER extends CropSquareType(2) {
    override def squareCoords(width: Int, height: Int): (Int, Int, Int, Int) = {
      val smallestDimension = Integer.min(width, height)
      ((width - smallestDimension) / 2, 0, smallestDimension, smallestDimension)
    }
  }
  case object TOP_RIGHT extends CropSquareType(3) {
    override def squareCoords(width: Int, height: Int): (Int, Int, Int, Int) = {
      val smallestDimension = Integer.min(width, height)
      (width - smallestDimension, 0, smallestDimension, smallestDimension)
    }
  }
  case object CENTER_LEFT extends CropSquareType(4) {
    override def squareCoords(width: Int, height: Int): (Int, Int, Int, Int) = {
      val smallestDimension = Integer.min(width, height)
      (0, (height - smallestDimension) / 2, smallestDimension, smallestDimension)
    }
  }
  case object CENTER extends CropSquareType(5) {
    override def squareCoords(width: Int, height: Int): (Int, Int, Int, Int) = {
      // Example: width 800 and height 600 give a 600 side at (100, 0); width 801 still starts at
      // 100, because the integer division rounds down.
      val smallestDimension = Integer.min(width, height)
      ((width - smallestDimension) / 2, (height - smallestDimension) / 2,
        smallestDimension, smallestDimension)
    }
  }
  case object CENTER_RIGHT extends CropSquareType(6) {
    override def squareCoords(width: Int, height: Int): (Int, Int, Int, Int) = {
      val smallestDimension = Integer.min(width, height)
      (width - smallestDimension, (height - smallestDimension) / 2,
        smallestDimension, smallestDimension)
    }
  }
  case object BOTTOM_LEFT extends CropSquareType(7) {
    override def squareCoords(width: Int, height: Int): (Int, Int, Int, Int) = {
      val smallestDimension = Integer.min(width, height)
      (0, height - smallestDimension, smallestDimension, smallestDimension)
    }
  }
  case object BOTTOM_CENTER extends CropSquareType(8) {
    override def squareCoords(width: Int, height: Int): (Int, Int, Int, Int) = {
      val smallestDimension = Integer.min(width, height)
      ((width - smallestDimension) / 2, height - smallestDimension,
        smallestDimension, smallestDimension)
    }
  }
  case object BOTTOM_RIGHT extends CropSquareType(9) {
    override def squareCoords(width: Int, height: Int): (Int, Int, Int, Int) = {
      val smallestDimension = Integer.min(width, height)
      (width - smallestDimension, height - smallestDimension,
        smallestDimension, smallestDimension)
    }
  }

  /**
   * Returns None for any code that matches no case object, which means anything outside 1 to 9.
   */
  def fromCropType(that: Int): Option[CropSquareType] = {
    Vector[CropSquareType](TOP_LEFT, TOP_CENTER, TOP_RIGHT, CENTER_LEFT, CENTER,
      CENTER_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT)
        .find(_.cropSquareType == that)
  }
}

object TextStripperType {
  val PDF_TEXT_STRIPPER = "PDFTextStripper"
  val PDF_LAYOUT_TEXT_STRIPPER = "PDFLayoutTextStripper"
}

object ThresholdingMethod {
  val GAUSSIAN = "gaussian"
  val OTSU = "otsu"
  val SAUVOLA = "sauvola"
}

object MorphologyOperation {
  val EROSION = "erosion"
  val DILATION = "dilation"
  val OPENING = "opening"
  val CLOSING = "closing"
}

object SplittingStrategy {
  val FIXED_NUMBER_OF_PARTITIONS = 0
  val FIXED_SIZE_OF_PARTITION = 1
}

class Enumeration {

  // Values of all declared fields, except the singleton instance field
  def vals(): Array[String] = {
    // getDeclaredFields returns fields in no guaranteed order, so callers should not rely on the
    // order of the returned values.
    val vars = this.getClass.getDeclaredFields
    // Every other declared field is returned, so a helper field added to a subclass object would
    // show up in the list as well.
    vars.filter(! _.getName.equals("MODULE$")).map(v => {
        // Fields of an object are private, so access must be opened before reading; a field
        // holding null would make toString throw.
        v.setAccessible(true)
        v.get(this).toString
    })
  }
}

/**
  * Supported language codes
  */
object Language extends Enumeration {
  val ENG = "eng"
  val FRA = "fra"
  val RUS = "rus"
  val DEU = "deu"
  val SPA = "spa"
  val VIE = "vie"
  val ARA = "ara"
}

object ModelType extends Enumeration {
  val BEST = "best"
  val BASE = "base"
  val FAST = "fast"
}

object TableOutputFormat extends  Enumeration {
  val TABLE = "table"
  val CSV = "csv"
}
