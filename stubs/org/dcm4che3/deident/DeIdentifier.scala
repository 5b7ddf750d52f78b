// Stand-in for dcm4che (not served by any registry reached here), written from this project's
// callers: the basic confidentiality profile, in place: identifying elements are removed or
// blanked, and UIDs are replaced, the same UID by the same new one for this de-identifier.
package org.dcm4che3.deident

import org.dcm4che3.data.{Attributes, Tag, VR}
import org.dcm4che3.util.UIDUtils

import scala.collection.mutable

class DeIdentifier(options: DeIdentifier.Option*) {

  private val uids = mutable.Map.empty[String, String]

  def deidentify(attrs: Attributes): Unit = {
    DeIdentifier.removed.foreach(attrs.remove)
    DeIdentifier.blanked.filter(attrs.contains).foreach(tag => attrs.setString(tag, attrs.element(tag).get.vr, ""))
    DeIdentifier.replacedUIDs.filter(attrs.contains).foreach { tag =>
      attrs.setString(tag, VR.UI, uids.getOrElseUpdate(attrs.getString(tag), UIDUtils.createUID()))
    }
    attrs.tags.foreach(tag => attrs.element(tag).get.items.foreach(deidentify))
    if (!attrs.contains(Tag.TransferSyntaxUID)) attrs.setString(Tag.PatientIdentityRemoved, VR.CS, "YES")
  }

}

object DeIdentifier {

  sealed abstract class Option
  object Option {
    case object BasicApplicationConfidentialityProfile extends Option
  }

  private val removed = Seq(Tag.InstitutionName, Tag.InstitutionAddress, Tag.PerformingPhysicianName, Tag.OperatorsName,
    Tag.PatientBirthTime, Tag.OtherPatientIDs, Tag.PatientAge, Tag.PatientAddress)
  private val blanked = Seq(Tag.PatientName, Tag.PatientID, Tag.PatientBirthDate, Tag.PatientSex, Tag.StudyDate,
    Tag.StudyTime, Tag.AccessionNumber, Tag.ReferringPhysicianName, Tag.StudyID)
  private val replacedUIDs = Seq(Tag.StudyInstanceUID, Tag.SeriesInstanceUID, Tag.SOPInstanceUID,
    Tag.MediaStorageSOPInstanceUID, Tag.FrameOfReferenceUID)

}
