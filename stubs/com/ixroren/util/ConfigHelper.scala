// Stand-in for the NLP library's settings helper (the same maker's library, not served here),
// written from this project's callers: a setting is read from the Spark session (in a task, from the
// session settings Spark hands to it), then from the JVM's system properties, else the given default.
package com.ixroren.util

import org.apache.spark.TaskContext
import org.apache.spark.sql.SparkSession

object ConfigHelper {

  val pretrainedCacheFolder = "spark.jsl.settings.pretrained.cache_folder"
  val s3SocketTimeout = "spark.jsl.settings.pretrained.s3_socket_timeout"
  val awsProfileName = "spark.jsl.settings.aws.credentials.profile_name"
  val pretrainedS3BucketKey = "spark.jsl.settings.pretrained.s3_bucket"
  val pretrainedS3PathKey = "spark.jsl.settings.pretrained.s3_path"
  /** An S3 endpoint to use instead of AWS's (path-style), e.g. a local replacement. */
  val awsEndpoint = "spark.jsl.settings.aws.s3_endpoint"

  def getConfigValue(key: String): Option[String] =
    Option(TaskContext.get()).flatMap(task => Option(task.getLocalProperty(key)))
      .orElse(SparkSession.getActiveSession.orElse(SparkSession.getDefaultSession).flatMap(_.conf.getOption(key)))
      .orElse(sys.props.get(key))

  def getConfigValueOrElse(key: String, default: => String): String = getConfigValue(key).getOrElse(default)

}
