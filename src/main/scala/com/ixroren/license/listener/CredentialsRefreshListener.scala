/*
 * A callback that gets each newly fetched set of temporary credentials.
 */
package com.ixroren.license.listener

trait CredentialsRefreshListener {

  def credentialsRefreshed(accessKeyId: String, secretAccessKey: String, securityToken: String)

}
