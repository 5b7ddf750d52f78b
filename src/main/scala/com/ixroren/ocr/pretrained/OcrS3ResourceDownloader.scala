package com.ixroren.ocr.pretrained

import com.ixroren.client.aws.AWSGateway
import com.ixroren.nlp.pretrained.S3ResourceDownloader

/**
 * Bucket, path and cache folder go to the parent; only the gateway is supplied by the caller.
 */
class OcrS3ResourceDownloader(
    bucket: => String,
    s3Path: => String,
    cacheFolder: => String,
    gateway: AWSGateway)
    extends S3ResourceDownloader(bucket, s3Path, cacheFolder, "", "") {

  /** Uses the gateway passed to the constructor instead of building one. */
  override lazy val awsGateway: AWSGateway = gateway
}
