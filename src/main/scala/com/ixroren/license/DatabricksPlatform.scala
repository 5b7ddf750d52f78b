/*
 * Checks that the running Spark session belongs to the Databricks organization or instance URL a
 * license was issued for, with separate Azure and AWS paths. Each check takes the session from the
 * argument, then the active session, then the default one. It reads an organization id from
 * cluster configuration and rejects a license that lacks an orgId when the cluster reports one. It
 * then throws unless the organization id or the instance URL matches. Azure reads the id from the
 * cluster tag JSON via getDatabricksTag, while AWS reads a dedicated configuration key and fails
 * outright when that key is absent.
 */
package com.ixroren.license

import com.ixroren.license.exceptions.{JslInvalidEnvironmentException, JslInvalidLicenseException, JslInvalidPlatformException, JslInvalidSparkContextException}
import org.apache.spark.sql.SparkSession

case class DatabricksPlatform(orgId: String, instanceUrl: String) extends SupportedPlatform {
  private val orgIdKey = "spark.databricks.clusterUsageTags.clusterOwnerOrgId"
  private val licenseExchangeUrl = "https://license.vendor.example/databricks/licenses/replace?uuid="
  private val clusterAllTags = "spark.databricks.clusterUsageTags.clusterAllTags"

  /** When the cluster reports an organization id (longer than one character) but the license
   * carries no orgId, the license was generated for the wrong type and an exchange URL is
   * reported through the exception. */
  private def checkRightLicenseTypeIsBeingUsed(orgIdOpt:
                                               Option[String]): Unit = {
    // The exception is thrown only when both the payload field and the license hash are available;
    // if either is missing the method returns normally. A one-character id such as "7" does not
    // trigger this check, while "12" does.
    if (orgIdOpt.map(_.length > 1).getOrElse(false) && orgId.isEmpty) {
      LicenseValidator
        .getPayloadString("unique_id")
        .foreach(payload => {
          LicenseValidator.getLicenseSha1Hash.foreach(sha1Hash => {
            orgIdOpt.foreach(id => {
              val callUrl = s"$licenseExchangeUrl$payload&sign=$sha1Hash&organization_id=$id"
              throw new JslInvalidLicenseException(s"It seems you generated the wrong license type, please generate a new license following this URL: $callUrl")
            })
          })
        })
    }
  }

  def checkAzureDatabricks(spark: Option[SparkSession]) : Unit = {
    val session = spark
      .orElse(SparkSession.getActiveSession.orElse(SparkSession.getDefaultSession))
      .getOrElse(throw new JslInvalidSparkContextException("Error checking Databricks permissions\n" +
        ".Please make sure there's a valid Spark Session initialized."))

    // A tag value like "workerenv-123" becomes "123" before it is compared with orgId. A missing
    // tag gives None, so the orgId comparison drops out of the list below.
    val orgIdFromTagOpt: Option[String] = getDatabricksTag(session, "DatabricksEnvironment")
      .map(x => x.replace("workerenv-", ""))
    val orgIdFromTagMatchesOpt: Option[Boolean] = orgIdFromTagOpt.map(_ == orgId)

    checkRightLicenseTypeIsBeingUsed(orgIdFromTagOpt)

    val idFromUrlOpt = Option(session.sparkContext.getLocalProperty("spark.databricks.api.url").equals(instanceUrl))

    // The URL result is wrapped in Some whatever its value, so this list always holds it, plus the
    // orgId result when the tag was found; one true entry is enough to pass.
    val options = List(idFromUrlOpt, orgIdFromTagMatchesOpt).flatten

    if (!options.exists(p => p)) {
      throw new JslInvalidEnvironmentException(s"Bad instance/environment. You must run on environment: $instanceUrl")
    }

  }

  def checkAwsDatabricks(spark: Option[SparkSession] = None) : Unit = {
    val session = spark
      .orElse(SparkSession.getActiveSession.orElse(SparkSession.getDefaultSession))
      .getOrElse(throw new JslInvalidSparkContextException("Error checking Databricks permissions\n" +
        ".Please make sure there's a valid Spark Context initialized."))

    val orgIdOpt: Option[String] = session.conf.getOption(orgIdKey)
    // A missing orgId key fails with a platform error before the license-type check runs.
    val orgIdMatches = orgIdOpt.map(_ == orgId)
      .getOrElse(throw new JslInvalidPlatformException("Error checking Databricks permissions\n" +
        ".Please make sure you're running on databricks."))

    checkRightLicenseTypeIsBeingUsed(orgIdOpt)

    val url = session.sparkContext.getLocalProperty("spark.databricks.api.url")
    // Calling equals on instanceUrl makes an unset URL property (null) a plain false.
    val urlMatches = instanceUrl.equals(url)

    val verificationOptions = Seq(orgIdMatches, urlMatches)

    // Either the organization or the URL matching is enough.
    if (!verificationOptions.exists(p => p))
      throw new JslInvalidEnvironmentException(s"Unsupported environments, you must run on the platform:" +
        s"Databricks orgId: $orgId, url: $instanceUrl")
  }

  def isAzure: Boolean = {
    instanceUrl.endsWith("azuredatabricks.net")
  }

  /**
   * clusterAllTags holds a JSON array of key/value objects, and the value of the first entry whose
   * key equals configKey is returned. For example, key "DatabricksEnvironment" yields
   * Some("workerenv-123"). RuntimeConfig.get throws when the setting is unset.
   */
  def getDatabricksTag(context: SparkSession, configKey: String): Option[String] = {
    val dbConfig = context.conf.get(clusterAllTags)
    ujson
      .read(dbConfig)
      .arr
      .map(_.obj)
      .filter(_.get("key").map(_.str == configKey).getOrElse(false))
      .headOption
      .flatMap(_.get("value"))
      .map(_.str)
  }
}
