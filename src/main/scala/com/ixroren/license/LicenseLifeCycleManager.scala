/*
 * Spark listener that releases the connector's lock when the application ends.
 */
package com.ixroren.license

import org.apache.spark.scheduler.{SparkListener, SparkListenerApplicationEnd}

class LicenseLifeCycleManager(client: DynamoConnector) extends SparkListener {

  override def onApplicationEnd(applicationEnd: SparkListenerApplicationEnd): Unit = {
    super.onApplicationEnd(applicationEnd)
    // Release happens only for a floating license.
    LicenseValidator.getSupportedPlatform() match {
      case _: FloatingLicense =>
        client.releaseLock()
    }
  }

}
