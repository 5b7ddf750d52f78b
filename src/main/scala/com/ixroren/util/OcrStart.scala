/*
 * Keeps the shared default resource downloader in step with refreshed cloud credentials.
 * registerListenerAndStartRefresh registers a listener with the license validator, then starts
 * periodic refresh. Each credentials callback builds a new S3-backed downloader through
 * createDownloader and assigns it to ResourceDownloader.defaultDownloader.
 */
package com.ixroren.util

import com.ixroren.client.aws.AWSGateway
import com.ixroren.license.LicenseValidator
import com.ixroren.license.listener.CredentialsRefreshListener
import com.ixroren.nlp.pretrained.ResourceDownloader
import com.ixroren.ocr.pretrained.OcrS3ResourceDownloader
import com.ixroren.util.ConfigHelper.awsProfileName

object OcrStart {

  def registerListenerAndStartRefresh(): Unit = {
    // Replace the default downloader whenever the credentials are refreshed
    LicenseValidator.registerListener(new CredentialsRefreshListener {
      override def credentialsRefreshed(
          accessKeyId: String,
          secretAccessKey: String,
          securityToken: String): Unit = {
        val downloader =
          OcrStart.createDownloader(accessKeyId, secretAccessKey, securityToken)
        ResourceDownloader.defaultDownloader = downloader
      }
    })

    // Starting refresh only after registration means the listener is already in place for the
    // first refresh.
    LicenseValidator.startPeriodicRefresh()
  }

  def createDownloader(
      accessKeyId: String,
      secretAccessKey: String,
      sessionToken: String): OcrS3ResourceDownloader = {

    // The region is fixed; only the profile name comes from configuration.
    val awsGateway = new AWSGateway(
      accessKeyId,
      secretAccessKey,
      sessionToken,
      ConfigLoader.getConfigStringValue(awsProfileName),
      "us-east-1",
      "default")

    new OcrS3ResourceDownloader(
      ResourceDownloader.s3Bucket,
      ResourceDownloader.s3Path,
      ResourceDownloader.cacheFolder,
      awsGateway)
  }

}
