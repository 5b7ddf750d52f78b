/*
 * Empty abstract base that DatabricksPlatform and FloatingLicense extend, so either can be passed
 * where a platform is expected.
 */
package com.ixroren.license

abstract class SupportedPlatform
