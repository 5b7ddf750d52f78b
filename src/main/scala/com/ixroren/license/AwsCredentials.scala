/*
 * Immutable holder for an AWS secret key, key id and token.
 */
package com.ixroren.license

case class AwsCredentials(secretKey: String, keyId: String, token: String)
