/*
 * Immutable case classes hold the fields read from a genomic report: findings, biomarkers,
 * patient, physician, specimen and appended gene lists. They only carry data and do no validation.
 */
package com.ixroren.ocr.schema

/**
 * notes is the only Option field here. Unset strings here and below default to null, so readers
 * must null-check them, while list fields default to empty lists.
 */
case class Genomic(name: String, state:String = null, notes:Option[List[String]] = None, therapies_with_clinical_benefit_in_patient_tumor_type:List[String] = List[String](), therapies_with_clinical_benefit_in_other_tumor_type:List[String] = List[String]())
case class Biomarker(name: String, state: String = null, actionability: String = null)
case class Patient(disease:String = null, name:String = null, date_of_birth:String = null, sex:String = null, medical_record:String = null)
case class Physician(ordering_physician:String = null,medical_facility:String = null,additional_recipient:String = null,medical_facility_id:String = null, pathologist:String = null)
case class Specimen(specimen_site:String = null,specimen_id:String = null,specimen_type:String = null,date_of_collection:String = null,specimen_received:String = null)
case class Appendix(dna_gene_list:List[String] = List[String](), dna_gene_list_rearrangement:List[String] = List[String](), additional_assays:List[String] = List[String]())
