/*
 * Any class mixing this in runs the license check when constructed.
 */
package com.ixroren.license

trait Licensed extends CheckLicense {

  LicenseValidator.checkValidLicenseIsPresent()

}
