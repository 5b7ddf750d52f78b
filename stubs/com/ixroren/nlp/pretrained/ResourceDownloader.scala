// Stand-in for the NLP library's model downloader (the same maker's library, not served here),
// written from this project's callers: a model is the zip of a saved stage at
// <bucket>/<s3Path>/<folder>/<name>_<lang>.zip; it is unzipped into the cache folder once and
// loaded from there with the model's reader.
package com.ixroren.nlp.pretrained

import java.io.{File, FileNotFoundException}
import java.nio.file.{Files, Paths}
import java.util.zip.ZipFile

import com.ixroren.client.aws.AWSGateway
import com.ixroren.util.ConfigHelper
import org.apache.hadoop.fs.Path
import org.apache.spark.ml.util.MLReadable

import scala.collection.JavaConverters._

case class ResourceRequest(name: String, language: Option[String] = None, folder: String = ResourceDownloader.publicLoc)

case class ResourceMetadata(name: String, language: Option[String], fileName: String, key: String)

trait ResourceDownloader {
  def download(request: ResourceRequest): Option[String]
  def getDownloadSize(request: ResourceRequest): Option[Long]
}

class S3ResourceDownloader(bucket: => String, s3Path: => String, cacheFolder: => String, credentialsType: String,
                           region: String) extends ResourceDownloader {

  lazy val awsGateway: AWSGateway = new AWSGateway(region = Option(region).filter(_.nonEmpty).getOrElse("us-east-1"),
    credentialsType = credentialsType)

  def cachePath: Path = new Path(cacheFolder)

  private def fileName(request: ResourceRequest) = request.name + request.language.map("_" + _).getOrElse("") + ".zip"

  private def folder(fileName: String) = Paths.get(cachePath.toString, fileName.stripSuffix(".zip"))

  /**
   * This stub builds the S3 key straight from the name and language and checks only that the
   * object exists; the library's downloader first reads the folder's metadata.json and picks the
   * matching model entry from it.
   */
  def resolveLink(request: ResourceRequest): Option[ResourceMetadata] = {
    val fileName = this.fileName(request)
    val key = Seq(s3Path, request.folder, fileName).map(_.stripPrefix("/").stripSuffix("/")).filter(_.nonEmpty).mkString("/")
    // A model already in the cache is used without asking S3.
    Some(ResourceMetadata(request.name, request.language, fileName, key))
      .filter(_ => Files.exists(folder(fileName)) || awsGateway.doesS3ObjectExist(bucket, key))
  }

  def download(request: ResourceRequest): Option[String] = resolveLink(request).map { resource =>
    val folder = this.folder(resource.fileName)
    if (!Files.exists(folder)) {
      val zip = Files.createTempFile(resource.name, ".zip")
      Files.delete(zip)
      awsGateway.getS3Object(bucket, resource.key, zip.toFile)
      val archive = new ZipFile(zip.toFile)
      try archive.entries().asScala.filterNot(_.isDirectory).foreach { entry =>
        val target = folder.resolve(entry.getName).normalize()
        require(target.startsWith(folder), s"Zip entry is outside of the target folder: ${entry.getName}")
        Files.createDirectories(target.getParent)
        Files.copy(archive.getInputStream(entry), target)
      } finally { archive.close(); Files.delete(zip) }
    }
    folder.toString
  }

  def getDownloadSize(request: ResourceRequest): Option[Long] =
    resolveLink(request).map(r => awsGateway.getS3ObjectSize(bucket, r.key))

}

object ResourceDownloader {

  val publicLoc = "public/models"

  def s3Bucket: String = ConfigHelper.getConfigValueOrElse(ConfigHelper.pretrainedS3BucketKey, "pretrained-models.example")

  def s3Path: String = ConfigHelper.getConfigValueOrElse(ConfigHelper.pretrainedS3PathKey, "")

  def cacheFolder: String = ConfigHelper.getConfigValueOrElse(ConfigHelper.pretrainedCacheFolder,
    System.getProperty("user.home") + File.separator + "cache_pretrained")

  var defaultDownloader: ResourceDownloader = new S3ResourceDownloader(s3Bucket, s3Path, cacheFolder, "public", "us-east-1")

  def downloadModel[M](reader: MLReadable[M], name: String, language: Option[String], remoteLoc: String): M = {
    val folder = defaultDownloader.download(ResourceRequest(name, language, remoteLoc))
      .getOrElse(throw new FileNotFoundException(s"Can't find model $name (${language.getOrElse("")}) in $remoteLoc"))
    reader.load(folder)
  }

  def getDownloadSize(name: String, language: Option[String], folder: String): String =
    defaultDownloader.getDownloadSize(ResourceRequest(name, language, folder)).map(_.toString).getOrElse("-1")

}
