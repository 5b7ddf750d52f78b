/*
 * Parses the plain-text rendering of a fixed-width genomic test report into a pretty-printed JSON
 * string, one per input row, as a Spark ML transformer. transform checks the licence scope and
 * input columns, makes sure an exception column exists, and applies transformUDF. transformUDF
 * splits the text into lines and runs four independent scanners over the full line list. Each
 * scanner keeps the lines between its section markers. The kept lines are cut into cells by
 * character ranges and folded into genomic, biomarker, patient, physician, specimen and appendix
 * records. Any failure becomes a null report plus a message appended to the exception column.
 */
package com.ixroren.ocr.transformers

import com.ixroren.license.Licensed
import com.ixroren.license.scopes.Scopes
import com.ixroren.ocr.schema._
import java.lang.reflect.Modifier._
import com.ixroren.ocr.transformers.param.HasInputValidator
import com.ixroren.util.PdfReportParserUtils._
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.shared.{HasInputCol, HasOutputCol}
import org.apache.spark.ml.util.{DefaultParamsReadable, DefaultParamsWritable, Identifiable}
import org.apache.spark.ml.param.{Param, ParamMap}
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.{DataFrame, Dataset, functions}
import org.json4s.jackson.Serialization
import scala.collection.immutable.SortedMap
import scala.util.{Failure, Success, Try}

import java.io.{PrintWriter, StringWriter}
import scala.annotation.tailrec

/**
 * Has no mutable state besides its params, so the parsing helpers are plain recursive functions
 * over immutable accumulators.
 */
class FoundationOneReportParser(override val uid: String)
    extends Transformer
    with HasInputValidator
    with DefaultParamsWritable
    with HasInputCol
    with HasOutputCol
    with Licensed {

  def this() = this(Identifiable.randomUID("FINDINGS_PARSER"))

  override def copy(extra: ParamMap): FoundationOneReportParser = defaultCopy(extra)

  /**
   * The origin path is validated as a string column, and in the UDF it only appears in error log
   * messages.
   */
  final val originCol = new Param[String](
    this,
    "originCol",
    "Input column name with original path of file.")

  setDefault(inputCol -> "text", outputCol -> "report", originCol -> "path")

  /** Input column name with original path of file
    *
    * @group setParam
    */
  def setOriginCol(value: String): this.type = set(originCol, value)

  /** Input text column name.
    *
    * @group setParam
    */
  def setInputCol(value: String): this.type = set(inputCol, value)

  /** Output Finding column name.
    *
    * @group setParam
    */
  def setOutputCol(value: String): this.type = set(outputCol, value)

  /**
   * Is the UDF return type; its two field names are what tmp_result.* expands to in transform.
   */
  protected def outputDataType: StructType =
    new StructType()
      .add($(outputCol), StringType)
      .add("exception", StringType)

  /**
   * Matches transform's output: every non-exception input column, then outputCol and exception,
   * both nullable strings.
   */
  override def transformSchema(schema: StructType): StructType = {
    // An exception column already in the input is replaced by the one at the end.
    StructType(schema.filterNot(_.name == "exception"))
      .add(StructField($(outputCol), StringType, nullable = true))
      .add(StructField("exception", StringType, nullable = true))
  }

  /**
   * Returns kept lines newest-first because each is prepended, so callers reverse the result. Only
   * lines after the genomic findings heading, and before a reset marker, are kept.
   */
  @tailrec
  final def extractTable(
      lines: List[String],
      acc: List[String] = Nil,
      collecting: Boolean = false): List[String] = {
    lines match {
      case Nil => acc
      case h :: t =>
        log.debug(h)
        h match {
          // A page header sets collecting back to false and skips the three lines
          // after it; the table resumes only at its heading.
          case r""".*PATIENT.*QRF#.*""" => extractTable(t.drop(3), acc)
          // The content marker line and the five after it are skipped, and collecting resets to
          // false.
          case r""".*The  content.*""" => extractTable(t.drop(5), acc)
          // The heading line and the one after it are dropped before collecting starts.
          case r""".*GENOMIC   FINDINGS.*THERAPIES.*""" => extractTable(t.drop(1), acc, collecting = true)
          // This second heading form stops collecting without skipping lines.
          case r""".*GENOMIC FINDINGS  WITH.*""" => extractTable(t, acc)
          case r"""\s*""" => extractTable(t, acc, collecting)
          // Lines with the spaced-out SAMPLE text are skipped without changing collecting.
          case r"""\s*S\s*A\s*M\s*P\s*L\s*E\s*""" => extractTable(t, acc, collecting)
          // Blank and SAMPLE lines are handled by the earlier cases, so they never reach the
          // accumulator.
          case _ if collecting => extractTable(t, h :: acc, collecting = true)
          case _ => extractTable(t, acc)
        }
    }
  }

  /**
   * Gathers the patient/physician/specimen header block, newest-first. The first PATIENT…PHYSICIAN
   * line starts collecting. A later one, seen once anything is collected, returns at once, so only
   * the first header block is read.
   */
  @tailrec
  final def extractHeader(
      lines: List[String],
      acc: List[String] = Nil,
      collecting: Boolean = false): List[String] = {
    lines match {
      case Nil => acc
      case h :: t =>
        log.debug(h)
        h match {
          case r""".*PATIENT.*QRF#.*""" => extractHeader(t.drop(3), acc)
          case r""".*Te content.*""" => extractHeader(t.drop(5), acc)
          case r""".*PATIENT.*PHYSICIAN.*""" =>
            if (acc.isEmpty) {
              extractHeader(t, acc, collecting = true)
            } else acc
          case r""".*MEDICAL RECORD.*""" =>
            if (collecting) {
              // The MEDICAL RECORD line is kept, but collecting drops to false, so nothing more
              // is collected until the PATHOLOGIST line, which is kept and ends the scan.
              extractHeader(t, h :: acc)
            } else {
              extractHeader(t, acc)
            }
          // A PATHOLOGIST line ends the scan whether or not collecting is on, and is always kept.
          case r""".*PATHOLOGIST.*""" => h :: acc
          case r"""\s*""" => extractHeader(t, acc, collecting)
          case r"""\s*S\s*A\s*M\s*P\s*L\s*E\s*""" => extractHeader(t, acc, collecting)
          case _ if collecting => extractHeader(t, h :: acc, collecting = true)
          case _ => extractHeader(t, acc)
        }
    }
  }

  /**
   * Keeps the lines under the biomarker heading, which itself is not kept, until the genomic
   * findings heading switches collecting off. Lines are returned newest-first.
   */
  @tailrec
  final def extractBiomarkerTable(
      lines: List[String],
      acc: List[String] = Nil,
      collecting: Boolean = false): List[String] = {
    lines match {
      case Nil => acc
      case h :: t =>
        log.debug(h)
        h match {
          case r""".*PATIENT.*QRF#.*""" => extractBiomarkerTable(t.drop(3), acc)
          case r""".*Te content.*""" => extractBiomarkerTable(t.drop(5), acc)
          case r""".*BIOMARKER   FINDINGS.*ACTIONABILITY.*""" =>
            extractBiomarkerTable(t, acc, collecting = true)
          case r""".*GENOMIC   FINDINGS.*THERAPIES.*""" =>
            extractBiomarkerTable(t, acc)
          case r"""\s*""" => extractBiomarkerTable(t, acc, collecting)
          case r"""\s*S\s*A\s*M\s*P\s*L\s*E\s*""" => extractBiomarkerTable(t, acc, collecting)
          case _ if collecting => extractBiomarkerTable(t, h :: acc, collecting = true)
          case _ => extractBiomarkerTable(t, acc)
        }
    }
  }

  /**
   * Keeps appendix lines after the genes-assayed heading. The professional-service appendix
   * heading and signature blocks switch collecting off, and the signature line and the three after
   * it are skipped.
   */
  @tailrec
  final def extractAppendixLines(
      lines: List[String],
      acc: List[String] = Nil,
      collecting: Boolean = false): List[String] = {
    lines match {
      case Nil => acc
      case h :: t =>
        log.debug(h)
        h match {
          case r""".*PATIENT.*QRF#.*""" => extractAppendixLines(t.drop(3), acc)
          case r""".*Electronically.*signed.*by.*""" =>
            extractAppendixLines(t.drop(3), acc)
          case r""".*APPENDIX.*Genes.*assayed.*""" => extractAppendixLines(t, acc, collecting = true)
          case r""".*APPENDIX.*Information Provided as a Professional Service.*""" =>
            extractAppendixLines(t, acc)
          case r"""\s*""" => extractAppendixLines(t, acc, collecting)
          case r"""\s*S\s*A\s*M\s*P\s*L\s*E\s*""" => extractAppendixLines(t, acc, collecting)
          case _ if collecting =>
            // count leading spaces; a deeply indented line continues the previous one
            val spaces = h.zipWithIndex.foldLeft(0)((count, c) =>
              c match {
                case (' ', index) if index == count => count + 1
                case _ => count
              })
            // A line indented past 60 columns is merged into the previous kept line. For 64
            // spaces, the last 64 characters of acc.head are replaced by this line's text. With
            // nothing kept yet, acc.head throws, and the Try in transformUDF turns that into an
            // exception message.
            if (spaces > 60) {
              val str = acc.head.dropRight(spaces) + h.drop(spaces)
              extractAppendixLines(t, str :: acc.tail, collecting = true)
            } else {
              extractAppendixLines(t, h :: acc, collecting = true)
            }
          case _ => extractAppendixLines(t, acc)
        }
    }
  }

  /**
   * Cuts each genomic row into three cells: gene/alteration, patient-tumor therapies and
   * other-tumor therapies. slice clamps to the line length, so a 50-character line gives chars
   * 11–49, "" and "". Every row has exactly three cells, which extractGenomics indexes as h(1) and
   * h(2).
   */
  def splitToCells(lines: List[String]): List[List[String]] = {
    lines
      .map(line => {
        val s = line.slice(11, 68)
        val s1 = line.slice(70, 107)
        val s2 = line.slice(108, 140)
        List(s, s1, s2)
      })
      .map(_.map(_.trim.replaceAll("\\s{2,}", " ")))

  }

  /**
   * Biomarker rows have two cells, name/state and actionability; characters 63–69 and past 140
   * fall between cells and are dropped.
   */
  def splitToCellsBiomarker(lines: List[String]): List[List[String]] = {
    lines
      .map(line => {
        val s = line.slice(11, 63)
        val s1 = line.slice(70, 140)
        List(s, s1)
      })
      .map(_.map(_.trim.replaceAll("\\s{2,}", " ")))

  }

  /**
   * Header rows have three cells, read as column 0 by extractPatient, column 1 by extractPhysician
   * and column 2 by extractSpecimen.
   */
  def splitToCellsHeader(lines: List[String]): List[List[String]] = {
    lines
      .map(line => {
        val s = line.slice(10, 53)
        val s1 = line.slice(54, 98)
        val s2 = line.slice(99, 140)
        List(s, s1, s2)
      })
      .map(_.map(_.trim.replaceAll("\\s{2,}", " ")))
  }

  /**
   * Folds cell rows into Genomic items. A row starting with a name opens an item, the following
   * rows add therapy cells, and a "N Trials" row closes the item and adds it to the result. Items
   * are prepended and the caller never reverses them, so the result is in reverse report order. An
   * opened item only reaches the result through a Trials row.
   */
  @tailrec
  final def extractGenomics(
      cells: List[List[String]],
      genomic: List[Genomic],
      current: Option[Genomic] = None): List[Genomic] = {
    cells match {
      case Nil => genomic
      case h :: t =>
        log.debug(h.mkString)

        // Non-empty therapy cells are prepended to the open item's list, so each therapy list ends
        // up newest-first.
        val patientTumorTherapies = {
          val currentTherapies = current.map(_.therapies_with_clinical_benefit_in_patient_tumor_type).getOrElse(Nil)
          if (h(1).isEmpty) currentTherapies else h(1) :: currentTherapies
        }

        val otherTumorTherapies = {
          val currentTherapies = current.map(_.therapies_with_clinical_benefit_in_other_tumor_type).getOrElse(Nil)
          if (h(2).isEmpty) currentTherapies else h(2) :: currentTherapies
        }

        h.head match {
          // This case must precede the name case: "12 Trials" would otherwise match the name
          // pattern with name "12".
          case r"""\d{1,}\sTrials.*""" =>
            log.debug("End Item")
            val updatedItem = current.get.copy(
              therapies_with_clinical_benefit_in_patient_tumor_type = patientTumorTherapies,
              therapies_with_clinical_benefit_in_other_tumor_type = otherTumorTherapies)
            extractGenomics(t, updatedItem :: genomic)
          case r"""([A-Z,\d]{2,})$name.*""" =>
            log.debug("New item")
            h.head match {
              // For "ABC1 - loss" this gives name ABC1, state "loss" and options None. The
              // optional third part becomes a one-element options list.
              case r"""([A-Z,\d]{2,})$name\s-\s([\w,\s,\d]{2,})$state(?:\s*-\s([\w]{2,})$options)?""" =>
                extractGenomics(
                  t,
                  genomic,
                  Option(Genomic(name, state, if (options == null) None else Option(List(options)),
                    patientTumorTherapies, otherTumorTherapies)))
              // A name row without the " - state" form opens an item holding only the name, and
              // the therapies on that row are not recorded.
              case _ =>
                extractGenomics(t, genomic, Option(Genomic(name)))
            }

          case _ =>
            log.debug(s"Sub item")
            extractGenomics(
              t,
              genomic,
              Option(
                current.get.copy(
                  therapies_with_clinical_benefit_in_patient_tumor_type = patientTumorTherapies,
                  therapies_with_clinical_benefit_in_other_tumor_type = otherTumorTherapies)))
        }
    }
  }

  /**
   * Folds biomarker rows into Biomarker items. A "name - state" row pushes the open item and opens
   * a new one, and other rows extend the open item. Unlike extractGenomics, the open item is also
   * pushed at the end of input. The result is in reverse report order.
   */
  @tailrec
  final def extractBiomarker(
      cells: List[List[String]],
      biomarkers: List[Biomarker],
      current: Option[Biomarker] = None): List[Biomarker] = {
    cells match {
      case Nil =>
        if (current.isEmpty) biomarkers
        else current.get :: biomarkers
      case h :: t =>
        log.debug(h.mkString)
        // Continuation cells are concatenated with no separator, and the cross-reference phrase is
        // removed from the joined text.
        val actionability = {
          val currentActionability = current.map(_.actionability).getOrElse("")
          (if (h(1).isEmpty) currentActionability else currentActionability + h(1))
            .replace("see Biomarker Findings section", "")
        }

        h.head match {
          case r"""([\S,\s]{2,})$name\s-\s([\S,\s]{2,})$state.*""" =>
            val newBiomarkers =
              if (current.isEmpty) biomarkers
              else current.get :: biomarkers
            val newActionability = h(1).replace("see Biomarker Findings section", "")
            log.debug(s"New item name:$name state:$state")
            extractBiomarker(t, newBiomarkers, Option(Biomarker(name, state, newActionability)))
          case _ =>
            log.info(s"Sub item")
            // State continuations also join with no separator: state "part" followed by a row with
            // "ial" gives "partial".
            val newState = {
              val curState = current.map(_.state).getOrElse("")
              if (h(0).isEmpty) curState else curState + h(0)
            }
            extractBiomarker(t, biomarkers, Option(current.get.copy(state = newState, actionability = actionability)))
        }
    }
  }

  /**
   * Reads labelled values from the first header column and stops at the first row matching no
   * label. A DISEASE row builds a new Patient from its value alone, so fields set by earlier rows
   * are dropped.
   */
  @tailrec
  final def extractPatient(cells: List[List[String]], patient: Patient = Patient()): Patient = {
    cells match {
      case Nil =>
        patient
      case h :: t =>
        h.head match {
          case r"""DISEASE\s([\S,\s]{2,})$value""" =>
            extractPatient(t, Patient(value))
          case r"""NAME\s([\S,\s]{2,})$value""" =>
            extractPatient(t, patient.copy(name = value))
          case r"""DATE OF BIRTH\s([\S,\s]{2,})$value""" =>
            extractPatient(t, patient.copy(date_of_birth = value))
          case r"""SEX\s([\S,\s]{2,})$value""" =>
            extractPatient(t, patient.copy(sex = value))
          case r"""MEDICAL RECORD #\s([\S,\s]{2,})$value""" =>
            extractPatient(t, patient.copy(medical_record = value))
          case _ =>
            patient
        }
    }
  }

  /**
   * Reads a declared field by name through reflection and setAccessible. head throws if the class
   * has no such field. The callers pass names that equal case-class field names.
   */
  def getValueByName(o: Object, field: String): Object =
    o.getClass.getDeclaredFields.filter(_.getName == field).map { f =>
      f.setAccessible(true)
      f.get(o)
    } head

  /**
   * Reads labelled values from the second header column. prev names the last field filled, so an
   * unlabelled row is appended to that field after a space. The recursive call resets prev to "",
   * so a second unlabelled row in a row ends the scan.
   */
  @tailrec
  final def extractPhysician(
      cells: List[List[String]],
      physician: Physician = Physician(),
      prev: String = ""): Physician = {
    cells match {
      case Nil =>
        physician
      case h :: t =>
        h(1) match {
          case r"""ORDERING PHYSICIAN\s([\S,\s]{2,})$value""" =>
            extractPhysician(t, physician.copy(ordering_physician = value), "ordering_physician")

          case r"""ADDITIONAL RECIPIENT\s([\S,\s]{2,})$value""" =>
            extractPhysician(t, physician.copy(additional_recipient = value), "additional_recipient")
          case r"""MEDICAL FACILITY ID\s([\S,\s]{2,})$value""" =>
            extractPhysician(t, physician.copy(medical_facility_id = value), "medical_facility_id")
          // MEDICAL FACILITY ID is tested first; otherwise "MEDICAL FACILITY ID 123" would set
          // medical_facility to "ID 123".
          case r"""MEDICAL FACILITY\s([\S,\s]{2,})$value""" =>
            extractPhysician(t, physician.copy(medical_facility = value), "medical_facility")
          case r"""PATHOLOGIST\s([\S,\s]{2,})$value""" =>
            extractPhysician(t, physician.copy(pathologist = value), "pathologist")
          case _ =>
            if (prev.isEmpty) {
              physician
            } else {
              // continuation line: append to the previously filled field
              val v = getValueByName(physician, prev)
              val updatedPhysician = Copier[Physician](physician, prev -> s"$v ${h(1)}")
              extractPhysician(t, updatedPhysician)
            }
        }

    }
  }

  /**
   * Builds a new Copier on each call, so the reflective lookups are repeated for every update.
   */
  object Copier {

    def apply[T](o: T, vals: (String, Any)*): T = {
      val copier = new Copier(o.getClass)
      copier.apply(o, vals: _*)
    }

  }

  /**
   * Rebuilds an instance with some fields replaced, by calling the first reported constructor with
   * all argument values.
   */
  class Copier(cls: Class[_]) {
    private val ctor = cls.getConstructors.apply(0)

    /**
     * Argument positions follow declared field order. Private final non-static fields are taken up
     * to the constructor's arity, each paired with its same-named public accessor.
     */
    private val getters = cls.getDeclaredFields
      .filter { f =>
        val m = f.getModifiers
        isPrivate(m) && isFinal(m) && !isStatic(m)
      }
      .take(ctor.getParameterTypes.length)
      .map { f =>
        cls.getMethod(f.getName)
      }

    def apply[T](o: T, vals: (String, Any)*): T = {
      // Maps each replacement name to its argument position. An unknown name throws
      // IllegalArgumentException before anything is built.
      val byIx = vals.map {
        case (name, value) =>
          val ix = getters.indexWhere(_.getName == name)
          if (ix < 0) throw new IllegalArgumentException("Unknown field: " + name)
          (ix, value)
      } toMap

      // Positions without a replacement keep the original value through the accessor. For example,
      // Copier(p, "pathologist" -> "A B") changes only pathologist.
      val args = getters.indices.map { ix =>
        byIx.getOrElse(ix, getters(ix).invoke(o)).asInstanceOf[AnyRef]
      }

      ctor.newInstance(args: _*).asInstanceOf[T]
    }

  }

  /**
   * Same scheme as extractPhysician on the third header column: labelled specimen fields, one
   * continuation line per field, and stop at the next unmatched row.
   */
  @tailrec
  final def extractSpecimen(
      cells: List[List[String]],
      specimen: Specimen = Specimen(),
      prev: String = ""): Specimen = {
    cells match {
      case Nil =>
        specimen
      case h :: t =>
        h(2) match {
          case r"""SPECIMEN SITE\s([\S,\s]{2,})$value""" =>
            extractSpecimen(t, specimen.copy(specimen_site = value), "specimen_site")
          case r"""SPECIMEN ID\s([\S,\s]{2,})$value""" =>
            extractSpecimen(t, specimen.copy(specimen_id = value), "specimen_id")
          case r"""SPECIMEN TYPE\s([\S,\s]{2,})$value""" =>
            extractSpecimen(t, specimen.copy(specimen_type = value), "specimen_type")
          case r"""DATE OF COLLECTION\s([\S,\s]{2,})$value""" =>
            extractSpecimen(t, specimen.copy(date_of_collection = value), "date_of_collection")
          case r"""SPECIMEN RECEIVED\s([\S,\s]{2,})$value""" =>
            extractSpecimen(t, specimen.copy(specimen_received = value), "specimen_received")
          case _ =>
            if (prev.isEmpty) {
              specimen
            } else {
              // continuation line: append to the previously filled field
              val v = getValueByName(specimen, prev)
              val updatedSpecimen = Copier[Specimen](specimen, prev -> s"$v ${h(2)}")
              extractSpecimen(t, updatedSpecimen)
            }
        }
    }
  }

  /**
   * Generic label/value reader on a chosen column. A label is a run of uppercase letters, commas
   * and spaces, optionally followed by a value, and the scan stops at the first non-matching row.
   */
  @tailrec
  final def extractMap(
      column: Int = 0,
      cells: List[List[String]],
      fields: Map[String, String] = Map.empty): Map[String, String] = {
    cells match {
      case Nil =>
        fields
      case h :: t =>
        h(column) match {
          case r"""([A-Z,\s]{2,})$name(?:\s([\S,\s]{0,})$value)?""" =>
            extractMap(column, t, fields + (name -> value))
          case _ =>
            fields
        }
    }
  }

  /**
   * Integer codes for which appendix list is being filled. They are referenced as qualified stable
   * identifiers, so the match in extractAppendix compares by equality.
   */
  object AppendixFields {
    val empty = 0
    val dna_gene_list = 1
    val dna_gene_list_rearrangement = 2
    val additional_assays = 3
  }

  /**
   * A state machine over appendix lines: marker lines switch the mode and other lines feed the
   * list for the current mode. Lines before any marker are ignored.
   */
  def extractAppendix(
      lines: List[String],
      appendix: Appendix = Appendix(),
      field: Int = AppendixFields.empty): Appendix = {
    lines match {
      case Nil => appendix
      case h :: t =>
        h match {
          // Lines that begin with whitespace then asterisks are skipped without changing mode.
          case r"""^\s+[*]+.*""" => extractAppendix(t, appendix, field)
          // The line after the whole-gene-list marker is skipped too.
          case r""".*DNA  GENE LIST:  ENTIRE.*""" =>
            extractAppendix(t.drop(1), appendix, AppendixFields.dna_gene_list)
          case r""".*DNA  GENE LIST:  FOR.*""" =>
            extractAppendix(t, appendix, AppendixFields.dna_gene_list_rearrangement)
          case r""".*ADDITIONAL.*ASSAYS:.*""" =>
            extractAppendix(t, appendix, AppendixFields.additional_assays)
          case _ =>
            field match {
              case AppendixFields.dna_gene_list =>
                // Each line is trimmed and split on whitespace into gene names appended in order.
                // Blank lines were already removed by extractAppendixLines.
                val newList = appendix.dna_gene_list ++ h.trim.split("\\s+")
                extractAppendix(t, appendix.copy(dna_gene_list = newList), AppendixFields.dna_gene_list)
              case AppendixFields.dna_gene_list_rearrangement =>
                // Asterisks are stripped from rearrangement entries before splitting.
                val newList = appendix.dna_gene_list_rearrangement ++ h.replace("*","").trim.split("\\s+")
                extractAppendix(
                  t,
                  appendix.copy(dna_gene_list_rearrangement = newList),
                  AppendixFields.dna_gene_list_rearrangement)
              case AppendixFields.additional_assays =>
                // Each additional-assay line is one entry, prepended, so this list is
                // newest-first.
                val newList = h.trim :: appendix.additional_assays
                extractAppendix(
                  t,
                  appendix.copy(additional_assays = newList),
                  AppendixFields.additional_assays)
              case _ => extractAppendix(t, appendix, AppendixFields.empty)
            }
        }
    }

  }

  /**
   * Returns a (report, exception) pair shaped as outputDataType. For each row, at most one of
   * report and the appended exception text comes from this call.
   */
  protected def transformUDF: UserDefinedFunction =
    functions
      .udf(
        (path: String, text: String, exception: String) => {
          // Null text also fails: Try(null) succeeds, but text.split then throws inside map,
          // giving a Failure.
          val reportTry = Try(text).map(text => {
            val lines = text.split("\n")
            // Each scanner walks the full line list on its own, so section order in the report
            // does not matter to the others.
            val genomicLines = extractTable(lines.toList, Nil)
            val cells = splitToCells(genomicLines.reverse)
            val genomics = extractGenomics(cells, Nil)

            val biomarkerLines = extractBiomarkerTable(lines.toList, Nil)
            val cellsBiomarker = splitToCellsBiomarker(biomarkerLines.reverse)
            val biomarker = extractBiomarker(cellsBiomarker, Nil)

            val headerLines = extractHeader(lines.toList, Nil)
            val cellsHeader = splitToCellsHeader(headerLines.reverse)
            val patient = extractPatient(cellsHeader)
            val physician = extractPhysician(cellsHeader)
            val specimen = extractSpecimen(cellsHeader)

            val appendixLines = extractAppendixLines(lines.toList, Nil)
            val appendix = extractAppendix(appendixLines.reverse)

            // SortedMap orders the JSON keys alphabetically, starting Appendix,
            // Biomarker_findings, Genomic_findings.
            Serialization.writePretty(
              SortedMap(
                "Genomic_findings" -> genomics,
                "Biomarker_findings" -> biomarker,
                "Patient" -> patient,
                "Physician" -> physician,
                "Specimen" -> specimen,
                "Appendix" -> appendix))

          })

          reportTry match {
            // On failure the report is null, and "uid:message" is appended to the incoming
            // exception text with no separator.
            case Failure(e) =>
              log.error(s"Error during processing file ${path} because of ${e.getMessage}")
              log.error(reportTry.toString)
              val sw = new StringWriter
              e.printStackTrace(new PrintWriter(sw))
              log.error(sw.toString)
              log.error(reportTry.toString)
              (null, exception + s"$uid:${e.getMessage}")
            case Success(report) =>
              (report, exception)
          }

        },
        outputDataType)

  /**
   * Fails before any work if the licence scope check or the string-type checks on inputCol and
   * originCol fail.
   */
  override def transform(df: Dataset[_]): DataFrame = {
    checkValidScopeAndEnvironment(Scopes.ocrInference, Some(df.sparkSession))
    validateInputCol(df.schema, $(inputCol), StringType)
    validateInputCol(df.schema, $(originCol), StringType)

    // Adds an empty exception column only when the input lacks one; an existing column keeps
    // earlier messages.
    val dfWithException = Some(df)
      .filter(_ => df.columns.contains("exception"))
      .getOrElse(df.withColumn("exception", functions.lit("")))

    // Drops the old exception column so the one in tmp_result replaces it, giving the column order
    // transformSchema describes.
    val selCols =
      dfWithException.columns.filterNot(_ == "exception").map(functions.col) :+ functions
        .col("tmp_result.*")

    // Exploding a one-element array yields exactly one output row per input row, with the UDF
    // struct named tmp_result.
    dfWithException
      .select(
        functions.col("*"),
        functions
          .explode(
            functions.array(
              transformUDF(
                df.col($(originCol)),
                df.col($(inputCol)),
                functions.col("exception")
              ))
          )
          .as("tmp_result"))
      .select(selCols: _*)
  }

}

/**
 * Restores saved params through DefaultParamsReadable.
 */
object FoundationOneReportParser extends DefaultParamsReadable[FoundationOneReportParser] with Serializable {
  override def load(path: String): FoundationOneReportParser = super.load(path)
}
