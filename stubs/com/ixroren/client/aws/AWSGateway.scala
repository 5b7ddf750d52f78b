// Stand-in for the NLP library's S3 gateway (the same maker's library, not served here), written
// from this project's callers, on the real AWS SDK v1. The setting ConfigHelper.awsEndpoint points
// the client at another S3 endpoint (path-style).
package com.ixroren.client.aws

import java.io.File

import com.amazonaws.auth._
import com.amazonaws.auth.profile.ProfileCredentialsProvider
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration
import com.amazonaws.services.s3.model.GetObjectRequest
import com.amazonaws.services.s3.{AmazonS3, AmazonS3ClientBuilder}
import com.ixroren.util.ConfigHelper

class AWSGateway(accessKeyId: String = null,
                 secretAccessKey: String = null,
                 sessionToken: String = null,
                 awsProfile: String = null,
                 region: String = "us-east-1",
                 credentialsType: String = "private") {

  private def nonEmpty(s: String) = Option(s).exists(_.nonEmpty)

  /**
   * credentialsType is ignored in this stub, which picks the provider only from the keys or
   * profile passed and otherwise falls back to anonymous access; the library's gateway uses
   * credentialsType, giving anonymous access for "public".
   */
  lazy val credentials: AWSCredentialsProvider =
    if (nonEmpty(accessKeyId) && nonEmpty(sessionToken))
      new AWSStaticCredentialsProvider(new BasicSessionCredentials(accessKeyId, secretAccessKey, sessionToken))
    else if (nonEmpty(accessKeyId)) new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKeyId, secretAccessKey))
    else if (nonEmpty(awsProfile)) new ProfileCredentialsProvider(awsProfile)
    else new AWSStaticCredentialsProvider(new AnonymousAWSCredentials)

  lazy val client: AmazonS3 = {
    val builder = AmazonS3ClientBuilder.standard().withCredentials(credentials)
    ConfigHelper.getConfigValue(ConfigHelper.awsEndpoint) match {
      case Some(endpoint) => builder.withEndpointConfiguration(new EndpointConfiguration(endpoint, region)).withPathStyleAccessEnabled(true)
      case None => builder.withRegion(region)
    }
    builder.build()
  }

  def doesS3ObjectExist(bucket: String, key: String): Boolean = client.doesObjectExist(bucket, key)

  def getS3ObjectSize(bucket: String, key: String): Long = client.getObjectMetadata(bucket, key).getContentLength

  def getS3Object(bucket: String, key: String, destination: File): Unit = client.getObject(new GetObjectRequest(bucket, key), destination)

}
