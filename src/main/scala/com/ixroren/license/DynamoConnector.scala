/*
 * Builds a DynamoDB client from the supplied credentials and a lock client whose owner name is a
 * random uid. Construction then immediately tries the partition keys in order and keeps the first
 * lock acquired, with a 60-second lease renewed every 30 seconds by a background thread.
 * hasValidLock re-reads that key's lock, releaseLock gives it back, and registerHook attaches a
 * Spark listener that releases it when the application ends.
 */
package com.ixroren.license

import java.net.NetworkInterface
import java.util.{Optional, UUID}

import com.amazonaws.services.dynamodbv2._

import org.apache.spark.sql.SparkSession

import scala.collection.JavaConverters._

class DynamoConnector(private val partitionKeys: Seq[String], tableNameOpt: Option[String], awsCredentials: AwsCredentials) {

  var isHookRegistered = false

  val dynamoDBbuilder: AmazonDynamoDBClientBuilder =
    AmazonDynamoDBClient
      .builder()
      .withRegion("us-east-1")

  val dynamoDB: AmazonDynamoDB =
    dynamoDBbuilder
      .withCredentials(new LicenseKeyS3CredentialsProvider(awsCredentials))
      .build()

  private val tableName = tableNameOpt.getOrElse("SparkNLPFloating")
  private val createHeartbeatBackgroundThread = true
  private val leaseDuration = 60L
  private val heartbeat = 30L

  /**
   * The owner name passed to the lock client, which hasValidLock compares against, so a lock held
   * by another instance never counts as this one's.
   */
  val uid: String = UUID.randomUUID().toString

  val client = new AmazonDynamoDBLockClient(
    AmazonDynamoDBLockClientOptions
      .builder(dynamoDB, tableName)
      .withOwnerName(uid)
      .withTimeUnit(java.util.concurrent.TimeUnit.SECONDS)
      .withLeaseDuration(leaseDuration)
      .withHeartbeatPeriod(heartbeat)
      .withCreateHeartbeatBackgroundThread(createHeartbeatBackgroundThread)
      .build
  )

  // Tries the partition keys in order until one of them yields a lock.
  private def tryAcquireLock(partitionKeys: Seq[String]): LockItemData = {
    // Once every key has been tried, this returns an empty lock with an empty key, which
    // hasValidLock and releaseLock treat as no lock held.
    if (partitionKeys.isEmpty) {
      LockItemData(Optional.empty(), "")
    } else {
      val attempt = client.tryAcquireLock(AcquireLockOptions.builder(partitionKeys.head).build())
      if (attempt.isPresent)
        LockItemData(attempt, partitionKeys.head)
      else
        tryAcquireLock(partitionKeys.tail)
    }
  }

  val lockItemData: LockItemData = tryAcquireLock(partitionKeys)

  def hasValidLock(): Boolean = {
    if (lockItemData.lockItem.isPresent) {
      val lock = client.getLock(lockItemData.partitionKey, Optional.empty())
      if (lock.isPresent) {
        val ownerName = lock.get().getOwnerName
        // Valid only when the stored owner is this uid and the lease has not expired.
        if (ownerName == uid && !lock.get().isExpired)
          true
        else
          false
      } else {
        false
      }
    } else {
      false
    }
  }

  def releaseLock() = {
    if (lockItemData.lockItem.isPresent)
      client.releaseLock(lockItemData.lockItem.get())
    else
      ()
  }

  def registerHook(spark: SparkSession) = {
    // The flag keeps repeated calls from adding more than one listener per connector.
    if (!isHookRegistered) {
      spark.sparkContext.addSparkListener(new LicenseLifeCycleManager(this))
      isHookRegistered = true
    }
  }

  private def getMACAddress(): String = {
    // Sorting to make sure we're on the same order.
    val interfaces = NetworkInterface.getNetworkInterfaces.asScala.toList.sortBy(_.getName)
    interfaces
      .flatMap { ni =>
        Option(ni.getHardwareAddress)
      }
      .map { hardwareAddress =>
        // Each byte becomes two uppercase hex digits, so bytes 0x0A and 0x1B give "0A-1B";
        // separate interfaces are also joined with hyphens.
        hardwareAddress.map(b => f"$b%02X").mkString("-")
      }
      .mkString("-")
  }

}
