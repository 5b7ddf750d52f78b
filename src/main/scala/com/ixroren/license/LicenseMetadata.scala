/*
 * Record of where a license came from: its source and location, a further string field and a Long
 * timestamp.
 */
package com.ixroren.license

case class LicenseMetadata(source: String,
                           location: String,
                           obfuscated: String,
                           timestamp: Long)
