/*
 * Checks the program's license key, which is an RS256 JWT verified against an RSA public key
 * bundled on the classpath. LicenseValidator looks for the key on a DBFS file, then in config,
 * environment variables and system properties, and decodes it in getLicense. It caches the decoded
 * claim, scopes and platform in mutable fields, and drops them when the DBFS file changes.
 * Platform-aware entry points read those caches to decide whether credential listeners and
 * periodic refresh can be used. LicenseValidatorOld is a simpler checker that returns a boolean
 * and logs errors instead of throwing.
 */
package com.ixroren.license

import java.net.URI
import java.security.spec.X509EncodedKeySpec
import java.security.{KeyFactory, MessageDigest, PublicKey}
import java.util.Base64
import com.ixroren.license.exceptions.{
  JslExpiredLicenseException,
  JslInvalidLicenseException,
  JslInvalidSparkContextException
}
import com.ixroren.license.listener.{CredentialsNotifier, CredentialsRefreshListener}
import com.typesafe.config.{Config, ConfigFactory}
import org.apache.commons.io.IOUtils
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.SparkSession
import org.slf4j.LoggerFactory
import pdi.jwt.exceptions.{JwtExpirationException, JwtLengthException, JwtValidationException}
import pdi.jwt.{Jwt, JwtAlgorithm, JwtClaim}
import scalaj.http.Http

import scala.io.Source
import scala.util.{Failure, Success, Try}

object LicenseValidator {

  /**
   * Runs when the object is first initialised, so a missing or malformed key resource makes every
   * member of this object fail to initialise.
   */
  private val publicKey = getPublic("license/license.pub")
  private val config: Config = ConfigFactory.load
  private val licenseEnvProperty =
    Array("JSL_NLP_LICENSE", "SPARK_NLP_LICENSE", "SPARK_OCR_LICENSE", "JSL_OCR_LICENSE", "JSL_LICENSE")
  private val licenseProperty = "jsl.settings.license"

  private val dbCElicensePath = "dbfs:/FileStore/ixroren/license.key"
  private val dbLocalLicensePath = "/databricks/driver/license.key"
  private val printChars = 8

  private val logger = LoggerFactory.getLogger(getClass)

  /**
   * Caches for the decoded license and the values derived from it. getLicense clears scopes and
   * supportedPlatform together when the DBFS key changes, so they never outlive the claim they
   * came from.
   */
  private var license: Option[(JwtClaim, LicenseMetadata)] = None
  private var scopes: Option[Set[String]] = None
  private var supportedPlatform: Option[SupportedPlatform] = None

  private val notifier = new CredentialsNotifier()

  /**
   * Compares the modification time cached with the license against the DBFS file's current one.
   * context.get throws when no Spark session exists. For example, cached 1000 and file 2000 gives
   * false, which forces a reload.
   */
  private def isDBKeyUpToDate(timestamp: Long): Boolean = {
    val context = SparkSession.getActiveSession
      .orElse(SparkSession.getDefaultSession)
      .map(_.sparkContext)
    val uri = new URI(dbCElicensePath.replaceAllLiterally("\\", "/"))
    val fs = FileSystem.get(uri, context.get.hadoopConfiguration)
    val modificationTime = fs.getFileStatus(dbCElicensePath.toHadoopPath).getModificationTime
    timestamp >= modificationTime
  }

  /**
   * Needs an active or default session and throws otherwise. The session token is written only
   * when one is supplied.
   */
  def setS3CredentialsAsSparkProperties(
      accessKeyId: String,
      secretAccessKey: String,
      securityToken: Option[String]): Unit = {
    val session = SparkSession.getActiveSession
      .orElse(SparkSession.getDefaultSession)
      .getOrElse(throw new JslInvalidSparkContextException("No active spark session"))

    session.conf.set("spark.jsl.settings.pretrained.credentials.secret_access_key", secretAccessKey)
    session.conf.set("spark.jsl.settings.pretrained.credentials.access_key_id", accessKeyId)
    securityToken.foreach { token =>
      session.conf.set("spark.jsl.settings.pretrained.credentials.session_token", token)
    }
  }

  /**
   * Resolving the platform decodes the license, so this throws when no valid key is available.
   */
  def registerListener(listener: CredentialsRefreshListener): Unit = {
    getSupportedPlatform match {
      case _: FloatingLicense | _: DatabricksPlatform =>
        notifier.registerListener(listener)
      case _: AllPlatforms =>
        logger.info("Using legacy license, can not register for credential notifications.")
    }
  }

  /**
   * Does nothing when no key source is found. Otherwise refresh is scheduled with the raw key
   * string, not the decoded claim.
   */
  def startPeriodicRefresh(): Unit = {
    getLicenseKey.foreach {
      case (licenseKey, _, _, _) =>
        getSupportedPlatform match {
          case _: FloatingLicense | _: DatabricksPlatform =>
            notifier.scheduleInitialRefresh(licenseKey)
          case _: AllPlatforms =>
            logger.info("Using legacy license, cannot start periodic credential refresh.")
        }
    }
  }

  /**
   * Returns the cached claim unless it came from DBFS and the file has since changed. Keys from
   * other sources carry Long.MaxValue timestamps and are never re-checked.
   */
  private def getLicense: (JwtClaim, LicenseMetadata) = {
    // DatabricksFileSystem might have a new updated key
    license
      .flatMap {
        case (claim, metadata) =>
          if (!metadata.source.equals(LicenseSource.DATABRICKS_FILESYSTEM) || isDBKeyUpToDate(
              metadata.timestamp))
            Some(claim, metadata)
          else {
            scopes = None
            supportedPlatform = None
            None
          }
      }
      .getOrElse {
        val licenseKey = getLicenseKey

        // require throws IllegalArgumentException with this text when no source produced a key.
        require(
          licenseKey.isDefined,
          s"License Key not set please set environment variable ${licenseEnvProperty
            .mkString(",")} or property ${licenseProperty}!")
        licenseKey
          .flatMap {
            case (key, source, location, timestamp) =>
              // Only the last printChars (8) characters are kept for messages; for example, a key
              // ending in ABCDEFGH becomes "[ABCDEFGH]".
              val obfuscatedLicense = s"[${key.takeRight(printChars)}]"
              // Option(a, b) auto-tuples the claim and metadata into one Option, and .get rethrows
              // any decode failure inside the Try so the cases below can map it.
              Try(
                Option(
                  Jwt
                    .decode(key, publicKey, Seq(JwtAlgorithm.RS256))
                    .get,
                  LicenseMetadata(source, location, obfuscatedLicense, timestamp))) match {
                case Failure(_: JwtValidationException) =>
                  throw new JslInvalidLicenseException(s"Wrong license key: $obfuscatedLicense.")
                case Failure(_: JwtLengthException) =>
                  throw new JslInvalidLicenseException(
                    s"Wrong length of license key: $obfuscatedLicense.")
                case Failure(_: IllegalArgumentException) =>
                  throw new JslInvalidLicenseException(
                    s"Wrong symbol in license key: $obfuscatedLicense.")
                case Failure(_: JwtExpirationException) =>
                  throw new JslExpiredLicenseException(s"""Wrong license key(truncated): $obfuscatedLicense, source:$source.
               |\nLicense is expired, contact support.""".stripMargin)
                case Failure(exception) =>
                  throw new JslInvalidLicenseException(s"""Wrong license key: $obfuscatedLicense, source:$source.
               |\nCause ${exception.getCause}""".stripMargin)
                case Success(value) =>
                  logger.info(s"Successfully loaded license key: ${key.takeRight(printChars)}.")
                  // Only the claim is cached here; scopes and platform are filled lazily on their
                  // first request.
                  license = value
                  value
              }
          }
          .get
      }
  }

  /**
   * Hashes the key bytes in the platform default charset and Base64-encodes the 20-byte digest. It
   * re-reads the sources rather than using the cached license.
   */
  private[license] def getLicenseSha1Hash: Option[String] = {
    val md = MessageDigest.getInstance("SHA-1")
    getLicenseKey.map {
      case (key, _, _, _) =>
        Base64.getEncoder.encodeToString(md.digest(key.getBytes))
    }
  }

  /**
   * Re-parses the claim JSON on every call. A present key whose value is not a string makes .str
   * throw.
   */
  private[license] def getPayloadString(key: String): Option[String] = {
    val read = ujson.read(getLicense._1.content)
    if (read.obj.keySet.contains(key))
      Some(read(key).str)
    else
      None
  }

  private def getPayloadStringList(key: String): Option[List[String]] = {
    val read = ujson.read(getLicense._1.content)
    if (read.obj.keySet.contains(key))
      Some(read(key).arr.map(_.str).toList)
    else
      None
  }

  /**
   * Returns None when the key is absent or its value is not a JSON object. A nested value that is
   * not a string throws.
   */
  private def getPayloadObject(key: String): Option[Map[String, String]] = {
    val read = ujson.read(getLicense._1.content)
    if (read.obj.keySet.contains(key))
      read(key).objOpt.map(_.mapValues(_.str).toMap)
    else
      None
  }

  /**
   * A license without a "scope" entry is cached as an empty set, so it is not re-parsed on later
   * calls.
   */
  private[license] def getLicenseScopes: Set[String] = {
    scopes.getOrElse {
      scopes = getPayloadStringList("scope")
        .map(_.toSet)
        .orElse(Some(Set.empty[String]))
      scopes.get
    }
  }

  /**
   * "Databricks" requires organization_id and instance_url, and p(...) throws if either is
   * missing. "Floating" without a unique_id yields None, and any None falls back to AllPlatforms.
   * A FloatingLicense is registered with the notifier each time the platform is recomputed.
   */
  private[license] def getSupportedPlatform(): SupportedPlatform = {
    supportedPlatform.getOrElse {
      val sp = getPayloadObject("platform")
        .flatMap { p =>
          p("name") match {
            case "Databricks" =>
              Some(DatabricksPlatform(p("organization_id"), p("instance_url")))
            case "Floating" =>
              getPayloadString("unique_id").map { uniqueId =>
                val floatingLicense = FloatingLicense(p.get("table_name"), uniqueId)
                notifier.registerListener(floatingLicense)
                floatingLicense
              }
          }
        }
      supportedPlatform = sp
        .orElse(Some(AllPlatforms()))
      supportedPlatform.get
    }
  }

  /**
   * A license whose platform has no type, or that has no platform at all, counts as a cluster
   * license. Only a non-local Spark context paired with an explicit non-"cluster" type throws.
   */
  private[license] def checkValidModeIsUsed(spark: Option[SparkSession] = None): Unit = {
    val session = spark
      .orElse(SparkSession.getActiveSession.orElse(SparkSession.getDefaultSession))
      .getOrElse(
        throw new JslInvalidSparkContextException(
          "Error checking valid mode is used/\n" +
            ".Please make sure there's a valid Spark Context initialized."))
    val hasClusterLicense = getPayloadObject("platform").flatMap(_.get("type")).map(_ == "cluster").getOrElse(true)
    if (!session.sparkContext.isLocal && !hasClusterLicense)
      throw new JslInvalidLicenseException("Trying to use a local license in cluster mode.")
  }

  def checkValidLicenseIsPresent(): LicenseMetadata = getLicense._2

  /**
   * Copies the remote file to the driver's local disk when it exists, then reads its first line,
   * trimmed. A missing remote file makes getFileStatus throw, which getLicenseKey absorbs in its
   * Try.
   */
  private def readLicenseFromDatabricksFs(): (String, Long) = {
    val remotePath = dbCElicensePath.toHadoopPath
    val context = SparkSession.getActiveSession
      .orElse(SparkSession.getDefaultSession)
      .map(_.sparkContext)
    val uri = new URI(dbCElicensePath.replaceAllLiterally("\\", "/"))
    val fs = FileSystem.get(uri, context.get.hadoopConfiguration)

    // Copy the license file to the local driver filesystem before reading it
    if (fs.exists(remotePath))
      fs.copyToLocalFile(remotePath, s"file:$dbLocalLicensePath".toHadoopPath)
    (Source.fromFile(dbLocalLicensePath).getLines.next.trim, fs.getFileStatus(remotePath).getModificationTime)
  }

  /**
   * The first source found wins, in this order: DBFS file, config property, environment variable,
   * system property. Each result is (key, source, location, timestamp).
   */
  private def getLicenseKey: Option[(String, String, String, Long)] = {
    val dbStorage = Try {
      val (fileContent, modificationTime) = readLicenseFromDatabricksFs()
      (fileContent, LicenseSource.DATABRICKS_FILESYSTEM, dbCElicensePath, modificationTime)
    }
    val dbStorageOption = dbStorage.toOption
    val confFileOption = config
      .hasPath(licenseProperty)
      .toOption((config.getString(licenseProperty), LicenseSource.CONFIG_FILE, licenseProperty, Long.MaxValue))
    // The environment variables are checked in array order, so JSL_NLP_LICENSE beats JSL_LICENSE
    // when both are set.
    val envOption = licenseEnvProperty
      .filter(sys.env.contains)
      .headOption
      .flatMap(
        envVarName =>
          sys.env
            .get(envVarName)
            .map(envVarContent =>
              (envVarContent, LicenseSource.ENVIRONMENT_VARIABLE, envVarName, Long.MaxValue)))

    val systemPropOption = Option(System.getProperty(licenseProperty)).map(
      (_, LicenseSource.SYSTEM_PROPERTY, licenseProperty, Long.MaxValue))

    dbStorageOption.orElse(confFileOption).orElse(envOption).orElse(systemPropOption)

  }

  /**
   * Expects the resource to hold X.509 DER-encoded RSA public-key bytes.
   */
  @throws[Exception]
  def getPublic(filename: String): PublicKey = {
    val keyBytes: Array[Byte] = IOUtils.toByteArray(getClass.getClassLoader.getResourceAsStream(filename))

    val spec = new X509EncodedKeySpec(keyBytes)
    val kf = KeyFactory.getInstance("RSA")
    kf.generatePublic(spec)
  }

  /**
   * The value is by-name and evaluated only when the boolean is true, so config.getString runs
   * only after hasPath has confirmed the path exists.
   */
  implicit class BoolToOption(val self: Boolean) {
    def toOption[A](value: => A): Option[A] = {
      if (self) Some(value)
      else
        None
    }
  }

  implicit class ToHadoopPath(val path: String) {
    def toHadoopPath(): Path = new Path(path)
  }
}

/**
 * The boolean check that logs errors rather than throwing, as the overview describes.
 */
object LicenseValidatorOld {

  final implicit class RichConfig(val underlying: Config) extends AnyVal {
    /**
     * Any failure, whether the path is missing or has the wrong type, becomes None.
     */
    def getOptionalString(path: String): Option[String] = Try(underlying.getString(path)).toOption
  }

  /**
   * Evaluated once. It short-circuits, so the NLP key is checked only when both OCR variants fail.
   */
  lazy val isValidLicense: Boolean = checkLicense(OCR1) || checkLicense(OCR) || checkLicense(NLP)

  /**
   * Lazy, so the config is read only on first use. The renew path is appended to the configured
   * server, or to the built-in base when no server is configured.
   */
  private lazy val licenseServerUrl: String =
    getLicenseServer.getOrElse("https://license-server.example/") + "licenses/renew"

  private val logger = LoggerFactory.getLogger(getClass)
  private val publicKey: PublicKey = getPublic("license/license.pub")
  private val config: Config = ConfigFactory.load()
  private val licenseServerProperty = "jsl.sparkocr.settings.licenseServerUrl"

  @throws[Exception]
  def getPublic(filename: String): PublicKey = {
    val keyStream = getClass.getClassLoader.getResourceAsStream(filename)
    val keyBytes = IOUtils.toByteArray(keyStream)
    val spec = new X509EncodedKeySpec(keyBytes)
    val keyFactory = KeyFactory.getInstance("RSA")
    keyFactory.generatePublic(spec)
  }

  /**
   * Never throws. A missing key makes key.get raise NoSuchElementException inside the Try, which
   * is logged as "not set", and every other failure returns false.
   */
  private def checkLicense(license: License): Boolean = {
    val key = license.getLicenseKey
    Try(Jwt.decode(key.get, publicKey, Seq(JwtAlgorithm.RS256)).get.content) match {
      case Failure(_: JwtExpirationException) =>
        logger.error("License key is expired.")
        false
      case Failure(e: JwtValidationException) =>
        logger.error("Wrong license key.", e)
        false
      case Failure(e: JwtLengthException) =>
        logger.error("Wrong length of license key.", e)
        false
      case Failure(e: IllegalArgumentException) =>
        logger.error("Wrong symbol in license key.", e)
        false
      case Failure(_: NoSuchElementException) =>
        logger.error(
          s"License Key not set please set environment variable ${license.envProperty} or property ${license.property}!")
        false
      case Failure(e) =>
        logger.error("Wrong license key.", e)
        false
      case Success(_) =>
        true
    }
  }

  /**
   * property and envProperty are abstract vals and are read only when getLicenseKey is called,
   * after the subclass has initialised them.
   */
  abstract class License(val name: String) extends Serializable {
    val property: String
    val envProperty: String

    // Environment variable first, then system property, then config file
    def getLicenseKey: Option[String] =
      sys.env
        .get(envProperty)
        .orElse(sys.props.get(property))
        .orElse(config.getOptionalString(property))
  }

  /**
   * POSTs the current key as a "key" form parameter. A 200 body is accepted only if it verifies
   * against the same public key, and it is then stored as a system property.
   */
  @throws[Exception]
  private def requestNewLicenseKey(license: License): Unit = {
    logger.info("License Expired renewing!")
    val response = Http(licenseServerUrl)
      .param("key", license.getLicenseKey.get)
      .method("POST")
      .asString
    if (response.code == 200) {
      val newLicenseKey = response.body
      Try(Jwt.decode(newLicenseKey, publicKey, Seq(JwtAlgorithm.RS256))) match {
        case Success(_) =>
          System.setProperty(license.property, newLicenseKey)
        case Failure(_) =>
          throw LicenseValidationException("Error in license renew please contact support!")
      }
    } else
      throw LicenseValidationException(s"""Error from License Server:
        url: $licenseServerUrl
        code: ${response.code}
        message: ${response.body}""")
  }

  private def getLicenseServer: Option[String] = config.getOptionalString(licenseServerProperty)

  /**
   * OCR and OCR1 share the config property and differ only in which environment variable they
   * read.
   */
  private case object OCR extends License("OCR") {
    override val property: String = "jsl.sparkocr.settings.license"
    override val envProperty: String = "JSL_OCR_LICENSE"
  }

  private case object OCR1 extends License("OCR1") {
    override val property: String = "jsl.sparkocr.settings.license"
    override val envProperty: String = "SPARK_OCR_LICENSE"
  }

  private case object NLP extends License("NLP") {
    override val property: String = "sparknlp.settings.license"
    override val envProperty: String = "SPARK_NLP_LICENSE"
  }
}

/**
 * A cause of None.orNull passes null to Exception, so by default there is no cause.
 */
final case class LicenseValidationException(
    private val message: String = "",
    private val cause: Throwable = None.orNull)
    extends Exception(message, cause)
