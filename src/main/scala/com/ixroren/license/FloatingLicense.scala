/*
 * Enforces a floating license by asking a DynamoConnector for a lock tied to one or two partition
 * keys. The connector exists only after credentialsRefreshed has run, so checkFloatingLicense
 * throws "not initialized" until credentials arrive. Each refresh releases the old connector's
 * lock and builds a new connector. Both paths synchronize on this object, so a check never runs
 * while a swap is in progress.
 */
package com.ixroren.license

import com.ixroren.license.exceptions.{JslInvalidLicenseException, JslInvalidSparkContextException}
import com.ixroren.license.listener.CredentialsRefreshListener
import org.apache.spark.sql.SparkSession

case class FloatingLicense(tableName: Option[String], partitionKey: String)
  extends SupportedPlatform
    with CredentialsRefreshListener {
  /**
   * None until the first credentials refresh; after that it is replaced but never reset to None.
   */
  private var dynamoConnector: Option[DynamoConnector] = None

  private def getPartitionKeys(partitionKey: String): Seq[String] = {
    /**
     * When all Annotation Lab environment variables are set, two partition keys are used:
     * partitionKey suffixed with _1 and with _2.
     */
    val envVars: Seq[String] = Seq(
      "ANNOTATIONLAB_PORT_8200_TCP_PROTO",
      "ANNOTATIONLAB_PORT_8200_TCP",
      "ANNOTATIONLAB_KEYCLO_HTTP_PORT_80_TCP_PORT",
      "ANNOTATIONLAB_POSTGRESQL_SERVICE_PORT_TCP_POSTGRESQL")
    // System.getenv returns null for unset variables, so all four must be set. For example,
    // partitionKey "abc" gives "abc_1" and "abc_2", and otherwise just "abc".
    val allPresent = envVars.map(env => System.getenv(env)).forall(_ != null)
    if (allPresent)
      Seq("_1", "_2").map(partitionKey + _)
    else
      Seq(partitionKey)
  }

  def checkFloatingLicense(spark: Option[SparkSession] = None): Unit = {
    val session = spark
      .orElse(SparkSession.getActiveSession.orElse(SparkSession.getDefaultSession))
      .getOrElse(throw new JslInvalidSparkContextException("Error checking Floating license\n" +
        ".Please make sure there's a valid Spark Context initialized."))
    // A false result and an uninitialized connector both surface as JslInvalidLicenseException,
    // each with its own message.
    if (!isValidFloatingLicense(session)) throw new JslInvalidLicenseException("Cannot check-in the license or license already in use.")
  }

  private def isValidFloatingLicense(spark: SparkSession): Boolean = this.synchronized {
    dynamoConnector
      .map(connector => {
        // The session is handed to the connector on every check, before the lock state is read.
        connector.registerHook(spark)
        connector.hasValidLock
      })
      .getOrElse(throw new JslInvalidLicenseException("Problem checking the license: not initialized"))
  }

  override def credentialsRefreshed(accessKeyId: String,
                                    secretAccessKey: String,
                                    securityToken: String): Unit = {
    this.synchronized {
      val credentials = new AwsCredentials(secretAccessKey, accessKeyId, securityToken)
      // Release the lock held under the old credentials before building a connector with the new
      // ones.
      dynamoConnector.foreach(_.releaseLock())
      this.dynamoConnector = Some(new DynamoConnector(getPartitionKeys(partitionKey), tableName, credentials))
    }
  }

}
