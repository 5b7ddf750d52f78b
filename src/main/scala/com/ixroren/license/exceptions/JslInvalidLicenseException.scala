/*
 * Unchecked exception types, each holding only a message, for license, environment, expiry, Spark
 * context, platform and credential-refresh failures.
 */
package com.ixroren.license.exceptions

class JslInvalidLicenseException(msg: String) extends RuntimeException(msg)
class JslInvalidEnvironmentException(msg: String) extends RuntimeException(msg)
class JslExpiredLicenseException(msg: String) extends RuntimeException(msg)
class JslInvalidSparkContextException(msg: String) extends RuntimeException(msg)
class JslInvalidPlatformException(msg: String) extends RuntimeException(msg)
class JslCannotRefreshCredentials(msg: String) extends RuntimeException(msg)
