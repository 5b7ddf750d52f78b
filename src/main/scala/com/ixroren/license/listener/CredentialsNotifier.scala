/*
 * Fetches temporary credentials from a license server and pushes them to every registered
 * listener, then re-fetches on a daemon timer. scheduleInitialRefresh fetches once synchronously,
 * derives the period from the returned expiration and schedules repeats. Listeners registered
 * after that call miss the first push.
 */
package com.ixroren.license.listener

import com.ixroren.license.exceptions.JslCannotRefreshCredentials
import ujson.Readable

import java.util.{Timer, TimerTask}
import scalaj.http.Http

class CredentialsNotifier() {

  // A daemon timer, so it does not keep the JVM alive.
  private val timer = new Timer(true)
  private val serverUrl = "https://license-server.example/check"
  private var updateListeners = Seq.empty[CredentialsRefreshListener]

  def registerListener(listener: CredentialsRefreshListener): Unit = {
    updateListeners = updateListeners :+ listener
  }

  private def updateAllListeners(key: String): Long = {
    val (secret, id, token, expiration) = fetchTempCredentials(key)
    // The tuple puts the secret first, but listeners take the key id first, so the two are swapped
    // here to match.
    updateListeners.foreach(listener => listener.credentialsRefreshed(id, secret, token))
    expiration
  }

  def scheduleInitialRefresh(licenseKey: String): Unit = {
    val expiration = updateAllListeners(licenseKey)
    // Refresh every half of the remaining validity, the first time after a quarter of it
    val period = (expiration * 1000 - System.currentTimeMillis) / 2
    val initialSchedule = period / 2

    timer.scheduleAtFixedRate(
      new TimerTask() {
        def run(): Unit = {
          updateAllListeners(licenseKey)
        }
      },
      initialSchedule,
      period)

  }

  private def fetchTempCredentials(licenseToken: String): (String, String, String, Long) = {
    //  do request
    val response = Http(serverUrl)
      .method("POST")
      .header("Authorization", s"Bearer $licenseToken")
      .header("Content-Type", "application/json")
      .asString

    if (response.code != 200)
      throw new JslCannotRefreshCredentials(s"Error from License Server: ${response.body}")

    // A reply that is not a JSON object fails the same way as a non-200 status.
    val body = ujson
      .read(Readable.fromString(response.body))
      .objOpt
      .getOrElse(throw new JslCannotRefreshCredentials(s"Error from License Server: ${response.body}"))
    val secret = body("secretAccessKey").str
    val accessKeyId = body("accessKeyId").str
    val token = body("sessionToken").str
    val expiration = body("expiration").num.toLong
    (secret, accessKeyId, token, expiration)
  }

}
