/*
 * Case class adding nothing to SupportedPlatform; all its instances compare equal.
 */
package com.ixroren.license

case class AllPlatforms() extends SupportedPlatform
