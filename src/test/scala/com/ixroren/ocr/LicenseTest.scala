/*
 * Checks how the licence validator reacts to different claims, keys and environment settings. Each
 * test runs a binarizer over one decoded PNG and looks for success or for the exception raised. A
 * test first forces the lazy `images` frame and then replaces the cached claim with
 * `grantLicense`. `restore` clears the system property, the Spark conf entry and the local
 * property the tests touch, and grants the default claim again, so each test starts from an
 * unrestricted licence.
 */
package com.ixroren.ocr

import com.ixroren.license.exceptions.JslInvalidLicenseException
import com.ixroren.license.{LicenseValidator, LicenseValidatorOld}
import com.ixroren.ocr.TestSpark._
import com.ixroren.ocr.transformers.{BinaryToImage, ImageBinarizer}
import com.ixroren.util.OcrStart
import org.apache.spark.sql.DataFrame
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}

/** The licence check's own rules, behind the check: each test sets the claim it needs. */
class LicenseTest extends SparkTest {

  /**
   * Lazy, so the decode runs when a test first touches it; tests touch it before narrowing the
   * claim, so BinaryToImage runs under the default claim.
   */
  lazy val images: DataFrame = new BinaryToImage().transform(binaryFiles("a.png" -> encode(textImage())))

  /**
   * count() forces the lazy transform to execute, so the check and the per-row work actually run.
   */
  def transform(): Unit = new ImageBinarizer().transform(images).count()

  /**
   * Undoes every setting the tests below change, then puts back the default claim so the next test
   * is not left with a narrowed licence.
   */
  @AfterEach def restore(): Unit = {
    System.clearProperty("jsl.settings.license")
    spark.conf.unset("spark.databricks.clusterUsageTags.clusterOwnerOrgId")
    spark.sparkContext.setLocalProperty("spark.databricks.api.url", null)
    grantLicense()
  }

  @Test def scopes(): Unit = {
    images
    grantLicense("""{"scope": ["ocr:training"]}""")
    // A claim holding only the training scope lacks the inference scope the binarizer needs, and
    // the message names that scope exactly.
    assertEquals("Unsupported scope: ocr:inference", assertThrows(classOf[JslInvalidLicenseException], () => transform()).getMessage)
    grantLicense("""{"scope": ["ocr:training", "ocr:inference"]}""")
    transform()
  }

  @Test def databricksPlatform(): Unit = {
    images
    grantLicense("""{"platform": {"name": "Databricks", "organization_id": "42", "instance_url": "https://dbc-1.cloud.databricks.com"}}""")
    // With no org id in the Spark conf the platform cannot be matched, so the run fails.
    assertThrows(classOf[Exception], () => transform()) // not on Databricks
    spark.conf.set("spark.databricks.clusterUsageTags.clusterOwnerOrgId", "42")
    transform()
    spark.conf.set("spark.databricks.clusterUsageTags.clusterOwnerOrgId", "43")
    // Org id 43 differs from the claim's 42 and is reported as an unsupported environment.
    assertTrue(assertThrows(classOf[Exception], () => transform()).getMessage.contains("Unsupported environments"))
    spark.sparkContext.setLocalProperty("spark.databricks.api.url", "https://dbc-1.cloud.databricks.com")
    // A local API URL equal to the claim's instance URL is accepted although the org id still
    // mismatches.
    transform()
  }

  @Test def floatingLicenseWithoutCredentials(): Unit = {
    images
    grantLicense("""{"platform": {"name": "Floating"}, "unique_id": "u-1"}""")
    // A floating licence with no credentials fails with "not initialized" before any refresh has
    // run.
    assertTrue(assertThrows(classOf[JslInvalidLicenseException], () => transform()).getMessage.contains("not initialized"))
    // the refresh asks the licence server, which is not there
    System.setProperty("jsl.settings.license", "key")
    assertThrows(classOf[Exception], () => OcrStart.registerListenerAndStartRefresh())
  }

  @Test def keys(): Unit = {
    setLicense(None)
    // With the cache dropped and no key property set, the stage's constructor itself fails.
    assertTrue(assertThrows(classOf[IllegalArgumentException], () => new ImageBinarizer()).getMessage.contains("License Key not set"))
    System.setProperty("jsl.settings.license", "not-a-key")
    assertTrue(assertThrows(classOf[JslInvalidLicenseException], () => new ImageBinarizer()).getMessage.startsWith("Wrong"))
    // The older validator also rejects the malformed key.
    assertFalse(LicenseValidatorOld.isValidLicense)
    grantLicense()
    OcrStart.registerListenerAndStartRefresh() // a plain licence only logs
  }

  @Test def s3CredentialsAsSparkProperties(): Unit = {
    // Each credential lands in the Spark conf under the spark.jsl.settings.pretrained.credentials
    // prefix, and the assertion reads them back key by key.
    LicenseValidator.setS3CredentialsAsSparkProperties("id", "secret", Some("token"))
    assertEquals(Seq("id", "secret", "token"), Seq("access_key_id", "secret_access_key", "session_token")
      .map(k => spark.conf.get(s"spark.jsl.settings.pretrained.credentials.$k")))
  }

}
