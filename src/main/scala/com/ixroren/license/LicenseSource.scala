/*
 * String tags naming where a license can be read from: Databricks filesystem, config file,
 * environment variable or system property.
 */
package com.ixroren.license

object LicenseSource {
  val DATABRICKS_FILESYSTEM = "databricks_fs"
  val CONFIG_FILE = "config_file"
  val ENVIRONMENT_VARIABLE = "env_variable"
  val SYSTEM_PROPERTY = "system_property"
}
