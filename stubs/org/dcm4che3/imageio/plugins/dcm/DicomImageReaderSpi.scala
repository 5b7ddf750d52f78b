// Stand-in for dcm4che (not served by any registry reached here), written from this project's
// callers: registers the DICOM reader with ImageIO; it claims only input that starts like DICOM.
package org.dcm4che3.imageio.plugins.dcm

import java.util.Locale
import javax.imageio.ImageReader
import javax.imageio.spi.ImageReaderSpi
import javax.imageio.stream.ImageInputStream

import org.dcm4che3.io.DicomInputStream

class DicomImageReaderSpi extends ImageReaderSpi("ixroren", "1.0", Array("DICOM", "dicom"), Array("dcm"),
  Array("application/dicom"), classOf[DicomImageReader].getName, Array(classOf[ImageInputStream]), null,
  false, null, null, null, null, false, null, null, null, null) {

  override def canDecodeInput(source: Any): Boolean = source match {
    case in: ImageInputStream =>
      val head = new Array[Byte](132)
      in.mark()
      val n = try in.read(head) finally in.reset()
      n > 0 && DicomInputStream.looksLikeDicom(head.take(n))
    case _ => false
  }

  override def createReaderInstance(extension: Any): ImageReader = new DicomImageReader(this)

  override def getDescription(locale: Locale): String = "DICOM image reader"

}
