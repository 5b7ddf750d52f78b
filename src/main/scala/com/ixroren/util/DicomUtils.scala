/*
 * Converts a parsed DICOM file's meta information and dataset into one pretty-printed DICOM JSON
 * string, optionally removing identifying attributes first with dcm4che's basic confidentiality
 * profile. metadataToJson merges both attribute sets and passes them to jsonWriterViewer.
 * initFileMetaInformation separately builds file meta information from freshly generated UIDs.
 */
package com.ixroren.util

import org.dcm4che3.data.{Attributes, Tag, VR}
import org.dcm4che3.deident.DeIdentifier
import org.dcm4che3.imageio.plugins.dcm.DicomMetaData
import org.dcm4che3.json.JSONWriter

import java.io.StringWriter
import javax.json.Json

object DicomUtils {

  def metadataToJson(metadata: DicomMetaData, deIdentify: Option[Boolean]): String = {
    val dicomMetaData = new Attributes()
    val fmi = metadata.getFileMetaInformation
    val attrs = metadata.getAttributes
    // Only Some(true) de-identifies; None and Some(false) keep the original values.
    if (deIdentify.contains(true)) {
      val deIdentifier = new DeIdentifier(DeIdentifier.Option.BasicApplicationConfidentialityProfile)
      deIdentifier.deidentify(fmi)
      deIdentifier.deidentify(attrs)
    }

    dicomMetaData.addAll(fmi)
    dicomMetaData.addAll(attrs)
    jsonWriterViewer(dicomMetaData)
  }

  def jsonWriterViewer(attrs: Attributes): String = {
    // A null input yields an empty string, not JSON.
    if (attrs == null) return ""
    import javax.json.stream.JsonGenerator

    import scala.collection.JavaConverters._
    // The key alone switches pretty printing on; its value stays null.
    val conf = Map(JsonGenerator.PRETTY_PRINTING -> null)

    val outputWriter = new StringWriter
    val generator = Json.createGeneratorFactory(conf.asJava).createGenerator(outputWriter)

    val jsonWriter = new JSONWriter(generator)
    jsonWriter.write(attrs)
    // Flushing pushes buffered output into the StringWriter before it is read.
    generator.flush()
    outputWriter.toString
  }

  def initFileMetaInformation: Attributes = {
    val attrs = new Attributes
    attrs.setString(Tag.StudyInstanceUID, VR.UI, org.dcm4che3.util.UIDUtils.createUID())
    attrs.setString(Tag.SeriesInstanceUID, VR.UI, org.dcm4che3.util.UIDUtils.createUID())
    attrs.setString(Tag.SOPInstanceUID, VR.UI, org.dcm4che3.util.UIDUtils.createUID())
    attrs.setString(Tag.SOPClassUID, VR.UI, org.dcm4che3.util.UIDUtils.createUID())

    attrs.createFileMetaInformation("1.2.840.10008.1.2.1")
  }
}
