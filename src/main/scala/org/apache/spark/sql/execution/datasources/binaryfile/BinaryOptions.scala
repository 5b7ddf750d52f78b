/*
 * Turns case-insensitive data source options for binary output into typed values: the format, a
 * name prefix, an optional field name and a file extension. Each value is computed once at
 * construction. A missing or unknown type therefore fails as soon as the options are built,
 * because defaultExtension has no format to read from.
 */
package org.apache.spark.sql.execution.datasources.binaryfile

import java.util.Locale

import com.ixroren.ocr.schema.Image
import javax.imageio.ImageIO
import org.apache.spark.sql.catalyst.util.CaseInsensitiveMap
import org.apache.spark.sql.types.{BinaryType, StringType}

/**
 * The raw map is transient, so only the vals derived from it at construction survive
 * serialization.
 */
class BinaryOptions(@transient private val parameters: CaseInsensitiveMap[String])
  extends Serializable {

  import BinaryOptions._
  import BinaryFileFormatTypes._

  def this(parameters: Map[String, String]) = this(CaseInsensitiveMap(parameters))

  /**
   * An empty value is rejected. A non-empty but unknown name yields None; for example, type=PDF is
   * lowercased to pdf and resolves to PDF.
   */
  val fileType : Option[BinaryFormat] = parameters.get(TYPE).flatMap { fType =>
    require(fType.nonEmpty, s"$TYPE cannot be an empty string.")
    fromFormatName(fType.toLowerCase)
  }

  val prefix: String = parameters.getOrElse(PREFIX, "ocr_")

  val field: Option[String] = parameters.get(FIELD).map { fieldName =>
    require(fieldName.nonEmpty, s"$FIELD cannot be an empty string.")
    fieldName
  }

  val defaultExtension: String = fileType match {
    // The first listed extension is used: "pdf" for PDF, "txt" for TEXT and "png" for IMAGE.
    case Some(binaryFormat) => binaryFormat.extensions.head
    case _ => throw new IllegalArgumentException(s"unsupported object type")
  }

  // A user-supplied extension is validated only for image and PDF formats
  val extension: String = parameters.get(EXTENSION) match {
    case None => defaultExtension
    case Some(extension) => fileType match {
      case Some(IMAGE) => require(IMAGE.extensions.contains(extension),
        s"$extension not valid Image extension.")
      case Some(PDF) => require(PDF.extensions.contains(extension),
        s"$extension not valid PDF extension.")
      case _ =>
    }
      extension
  }

}

private[datasources] object BinaryOptions extends Serializable {
  val TYPE = "type"
  val FIELD = "field"
  val PREFIX = "prefix"
  val EXTENSION = "extension"
}

object BinaryFileFormatTypes {
  val BINARY_FORMAT: String = "binaryFormat"

  def fromFormatName(that: String): Option[BinaryFormat] = {
    // Matches against the lowercased case-object name, so the argument must already be lowercase:
    // text finds TEXT but Text finds nothing.
    Vector(IMAGE, PDF, TEXT).find(_.toString.toLowerCase(Locale.ROOT) == that)
  }

  sealed abstract class BinaryFormat(val name: String) extends Serializable {
    val extensions: Seq[String]
    val dataType: org.apache.spark.sql.types.DataType
  }

  case object IMAGE extends BinaryFormat("image") {
    /**
     * Sorting on the key "not png" moves png first, because false orders before true, and the
     * stable sort keeps the other reader formats in their order.
     */
    override val extensions: Seq[String] = ImageIO.getReaderFormatNames().sortBy(_ != "png")
    override val dataType: org.apache.spark.sql.types.DataType = Image.columnSchema
  }

  case object PDF extends BinaryFormat("pdf") {
    override val extensions: Seq[String] = Seq("pdf", "PDF")
    override val dataType: org.apache.spark.sql.types.DataType = BinaryType
  }

  case object TEXT extends BinaryFormat("text") {
    override val extensions: Seq[String] = Seq("txt")
    override val dataType: org.apache.spark.sql.types.DataType = StringType
  }

}
