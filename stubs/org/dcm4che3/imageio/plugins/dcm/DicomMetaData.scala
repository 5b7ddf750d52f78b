// Stand-in for dcm4che (not served by any registry reached here), written from this project's
// callers: the stream metadata of a DICOM file, its file meta information and data set.
package org.dcm4che3.imageio.plugins.dcm

import javax.imageio.metadata.IIOMetadata

import org.dcm4che3.data.Attributes
import org.w3c.dom.Node

class DicomMetaData(fileMetaInformation: Attributes, attributes: Attributes) extends IIOMetadata {
  def getFileMetaInformation: Attributes = fileMetaInformation
  def getAttributes: Attributes = attributes
  override def isReadOnly: Boolean = true
  override def getAsTree(formatName: String): Node = throw new IllegalArgumentException(s"No metadata tree: $formatName")
  override def mergeTree(formatName: String, root: Node): Unit = throw new IllegalStateException("Read only")
  override def reset(): Unit = throw new IllegalStateException("Read only")
}
