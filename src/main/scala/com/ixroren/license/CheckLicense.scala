/*
 * Gates features on a license by checking a requested scope against the license's scopes, then
 * checking license presence, run mode and platform. For Databricks it runs the Azure or AWS check,
 * and for a floating license it runs the floating check. Both combined entry points skip every
 * check when checkLp is set and no LightPipeline fullAnnotate frame is near the top of the call
 * stack.
 */
package com.ixroren.license

import com.ixroren.license.LicenseValidator.getLicenseScopes
import com.ixroren.license.exceptions.JslInvalidLicenseException
import org.apache.spark.sql.SparkSession

import scala.util.Try

trait CheckLicense {

  private val orgIdKey = "spark.databricks.clusterUsageTags.clusterOwnerOrgId"

  def checkValidScope(scope: String): Unit = {
    val supportedScopes = getLicenseScopes
    // An empty scope list accepts any scope; otherwise the scope must be listed.
    if (!supportedScopes.contains(scope) && !supportedScopes.isEmpty)
      throw new JslInvalidLicenseException(s"Unsupported scope: $scope")
  }

  def checkValidEnvironment(spark: Option[SparkSession] = None): Unit = {
    LicenseValidator.checkValidLicenseIsPresent()
    LicenseValidator.checkValidModeIsUsed(spark)

    LicenseValidator.getSupportedPlatform() match {
      case db: DatabricksPlatform =>
        if (db.isAzure) db.checkAzureDatabricks(spark)
        else db.checkAwsDatabricks(spark)
      case fl: FloatingLicense =>
        fl.checkFloatingLicense(spark)
      // AllPlatforms needs no further platform check.
      case _: AllPlatforms =>
    }
  }

  // Check valid scope and environment (cluster, floating-licence)
  def checkValidScopeAndEnvironment(
      scope: String,
      spark: Option[SparkSession] = None,
      checkLp: Boolean = false): Unit = {
    // With checkLp false the checks always run; with it true, only inside LightPipeline
    // fullAnnotate.
    if ((checkLp && isLp()) || !checkLp) {
      checkValidScope(scope)
      checkValidEnvironment(spark)
    }
  }

  //Check valid scopes and environment (cluster, floating-licence)
  def checkValidScopesAndEnvironment(
      scopes: Seq[String],
      spark: Option[SparkSession] = None,
      checkLp: Boolean = false): Unit = {
    if ((checkLp && isLp()) || !checkLp) {
      checkValidEnvironment(spark)

      // Passes if any one scope is accepted; e.g. scopes (a, b) with only b licensed succeeds.
      val allFailed = scopes.map(scope => Try(checkValidScope(scope))).forall(_.isFailure)

      if (allFailed)
        throw new JslInvalidLicenseException(
          s"None of the scopes: {${scopes.mkString(",")}} are supported.")
    }
  }

  // Check if LightPipeline is used
  def isLp(): Boolean = {
    // Take 12 first elements of the stack trace
    val stack = Thread.currentThread().getStackTrace.take(12)
    // Only the top 12 frames are inspected, so a fullAnnotate deeper in the stack is not detected.
    stack
      .map(se => {
        se.getMethodName.contains("fullAnnotate") && se.getClassName
          .contains("LightPipeline")
      })
      .fold(false){
        // Logical OR over the frames, giving false for an empty trace.
        case (x,y)=>x | y
      }
  }

}
