// Stand-in for dcm4che (not served by any registry reached here), written from this project's
// callers: the DICOM tags they and the stand-in use.
package org.dcm4che3.data

/**
 * Only the tags listed here exist in this stub, while dcm4che's Tag class has a constant for every
 * tag in the DICOM dictionary.
 */
object Tag {
  final val FileMetaInformationGroupLength = 0x00020000
  final val FileMetaInformationVersion = 0x00020001
  final val MediaStorageSOPClassUID = 0x00020002
  final val MediaStorageSOPInstanceUID = 0x00020003
  final val TransferSyntaxUID = 0x00020010
  final val ImplementationClassUID = 0x00020012
  final val SOPClassUID = 0x00080016
  final val SOPInstanceUID = 0x00080018
  final val StudyDate = 0x00080020
  final val StudyTime = 0x00080030
  final val AccessionNumber = 0x00080050
  final val InstitutionName = 0x00080080
  final val InstitutionAddress = 0x00080081
  final val ReferringPhysicianName = 0x00080090
  final val PerformingPhysicianName = 0x00081050
  final val OperatorsName = 0x00081070
  final val PatientName = 0x00100010
  final val PatientID = 0x00100020
  final val PatientBirthDate = 0x00100030
  final val PatientBirthTime = 0x00100032
  final val PatientSex = 0x00100040
  final val OtherPatientIDs = 0x00101000
  final val PatientAge = 0x00101010
  final val PatientAddress = 0x00101040
  final val PatientIdentityRemoved = 0x00120062
  final val StudyInstanceUID = 0x0020000D
  final val SeriesInstanceUID = 0x0020000E
  final val StudyID = 0x00200010
  final val FrameOfReferenceUID = 0x00200052
  final val SamplesPerPixel = 0x00280002
  final val PhotometricInterpretation = 0x00280004
  final val PlanarConfiguration = 0x00280006
  final val NumberOfFrames = 0x00280008
  final val Rows = 0x00280010
  final val Columns = 0x00280011
  final val BitsAllocated = 0x00280100
  final val BitsStored = 0x00280101
  final val HighBit = 0x00280102
  final val PixelRepresentation = 0x00280103
  final val WindowCenter = 0x00281050
  final val WindowWidth = 0x00281051
  final val PixelData = 0x7FE00010
  final val Item = 0xFFFEE000
  final val ItemDelimitationItem = 0xFFFEE00D
  final val SequenceDelimitationItem = 0xFFFEE0DD
}
