/*
 * Wraps a fixed set of session credentials, the key id, secret and token supplied at construction,
 * in the AWS SDK session credentials provider interface.
 */
package com.ixroren.license

import com.amazonaws.auth.{AWSSessionCredentials, AWSSessionCredentialsProvider}

class LicenseKeyS3CredentialsProvider(credentials: AwsCredentials)
    extends AWSSessionCredentialsProvider {
  override def getCredentials(): AWSSessionCredentials = {

    // Each call builds a new wrapper whose getters read the constructor's credentials when called,
    // rather than copying them up front.
    new AWSSessionCredentials {
      override def getAWSAccessKeyId: String = credentials.keyId
      override def getAWSSecretKey: String = credentials.secretKey
      override def getSessionToken: String = credentials.token
    }

  }

  /**
   * Credentials are fixed at construction; refresh has nothing to reload.
   */
  override def refresh(): Unit = {}

}
