/*
 * Fetches OCR resources from an S3 bucket into a local cache folder and returns their local paths.
 * A request names a file under a folder and model type. download builds the S3 key from s3Path,
 * folder, model type and name, and the local path as cacheFolder/ocr/modelType/name. Files already
 * in the cache are not fetched again. Zip resources are unpacked into a folder named after the
 * archive without ".zip", and the archive is then deleted. The S3 client is built on first use and
 * reads its timeout and endpoint from configuration.
 */
package com.ixroren.ocr

import java.io.{File, FileInputStream, FileOutputStream}
import java.nio.file.{Files, Paths}
import java.util.zip.{ZipEntry, ZipInputStream}

import com.amazonaws.ClientConfiguration
import com.amazonaws.regions.RegionUtils
import com.amazonaws.services.s3.{AmazonS3Client, S3ClientOptions}
import com.amazonaws.services.s3.model.GetObjectRequest
import com.ixroren.util.{ConfigHelper, Version}
import org.apache.hadoop.fs.Path

/**
  *
  * @param name resource name
  * @param modelType optional model type, used as a folder in the path
  * @param folder default 'public/models'
  * @param libVersion default 1.11.0
  * @param sparkVersion default 2.4
  */
case class OcrResourceRequest(name: String,
                              modelType: Option[String] = None,
                              folder: String = "public/models",
                              libVersion: Version = Version.parse("1.11.0"),
                              sparkVersion: Version = Version.parse("2.4")
                             )

/**
 * The parameters are by-name, so every use evaluates them again; cacheFolder is read once for
 * cachePath and again on each getDownloadPath call.
 */
class AuxS3ResourceDownloader(
                           bucket: => String = "aux-resources.example",
                           s3Path: => String = "ocr",
                           cacheFolder:  => String = ConfigHelper.getConfigValueOrElse(
                             ConfigHelper.pretrainedCacheFolder,
                             System.getProperty("user.home") + "/cache_pretrained")
                         ) {

  val region = "us-east-1"
  val cachePath = new Path(cacheFolder)

  // Creates the cache folder when the downloader is constructed, before any download runs.
  if (!Files.exists(Paths.get(cachePath.toString)))
    new File(cachePath.toString).mkdirs()

  lazy val client: AmazonS3Client = {
    val regionObj = RegionUtils.getRegion(region)
    val config = new ClientConfiguration()
    /* maximum socket read timeout in ms (default: no timeout) */
    val timeout = ConfigHelper.getConfigValueOrElse(ConfigHelper.s3SocketTimeout, "0").toInt
    config.setSocketTimeout(timeout)
    val s3Client = new AmazonS3Client(config)
    s3Client.setRegion(regionObj)
    // An endpoint setting points the client at another S3 (path-style), e.g. a local one.
    ConfigHelper.getConfigValue(ConfigHelper.awsEndpoint).foreach { endpoint =>
      s3Client.setEndpoint(endpoint)
      s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build())
    }
    s3Client
  }

  def downloadModelData(lang:String, modelType: String = "base"): Option[String] = {
    download(OcrResourceRequest(s"$lang.traineddata", Some(modelType), "public/models"))
  }

  /**
   * Drops one trailing slash from each part and skips empty parts, so ("ocr", "public/models/",
   * "base", "eng.traineddata") gives "ocr/public/models/base/eng.traineddata".
   */
  private def getS3File(parts: String*): String = {
    parts.map(s => s.stripSuffix("/"))
      .filter(_.nonEmpty)
      .mkString("/")
  }

  /**
   * Requires modelType to be Some, since get throws on None. It gives the same location download
   * returns, so "eng.zip" with model "base" maps to cacheFolder/ocr/base/eng.
   */
  def getDownloadPath(request: OcrResourceRequest): String = {

    val destName = if (request.name.toLowerCase().endsWith(".zip"))
      request.name.substring(0, request.name.length() - 4)
    else request.name

    cacheFolder + "/ocr/" + request.modelType.get + "/" + destName
  }

  def download(request: OcrResourceRequest,
                       isFileZipped:Boolean = false): Option[String] = {

    val isZipped = isFileZipped || request.name.toLowerCase().endsWith(".zip")
    val s3FilePath = getS3File(s3Path, request.folder, request.modelType.get, request.name)
    val dstFile = new Path(new Path(new Path(cachePath.toString, "ocr"), request.modelType.get), request.name)
    val dstFolder = if (isZipped)
      new Path(new Path(new Path(cachePath.toString, "ocr"), request.modelType.get), request.name.substring(0, request.name.length() - 4))
    else
      dstFile.getParent

    if (client.doesObjectExist(bucket, s3FilePath)) {

      // Skips fetching when the file is already cached, or, for a zip, when its unpacked folder
      // exists, which is what remains once the archive has been deleted below.
      if (!Files.exists(Paths.get(dstFile.toString)) && (!isZipped || !Files.exists(Paths.get(dstFolder.toString)))) {

        // Download
        val tmpFileName = Files.createTempFile(request.name, "").toString
        // The object is fetched into a temporary file first, so dstFile only appears after the
        // whole object has been written.
        val tmpFile = new File(tmpFileName)

        val req = new GetObjectRequest(bucket, s3FilePath)
        client.getObject(req, tmpFile)

        // Copy into cache
        Files.createDirectories(Paths.get(cachePath.toString, "ocr", request.modelType.get))
        Files.copy(Paths.get(tmpFile.toString), Paths.get(dstFile.toString))
        Files.delete(Paths.get(tmpFile.toString))
        println(dstFile.toString)

        if (isZipped) {
          // Unzip
          val zis = new ZipInputStream(new FileInputStream(dstFile.toString))
          var bs = new Array[Byte](1024)
          // The trailing separator makes the prefix check below reject a sibling folder such as
          // ".../eng2", as well as entries like "../x" that resolve outside the target folder.
          val dstFolderPath = new File(dstFolder.toString).getCanonicalPath + File.separator

          var nextEntry: ZipEntry = zis.getNextEntry
          while (nextEntry != null) {

            if (!nextEntry.isDirectory) {

              val newFile = new File(dstFolder + File.separator + nextEntry.getName)
              if (!newFile.getCanonicalPath.startsWith(dstFolderPath)) {
                zis.close()
                throw new IllegalArgumentException(s"Zip entry is outside of the target folder: ${nextEntry.getName}")
              }
              new File(newFile.getParent).mkdirs()
              val outputStream = new FileOutputStream(newFile)

              var bytesRead = zis.read(bs, 0, 1024)
              while (bytesRead > -1) {
                outputStream.write(bs, 0, bytesRead)
                bytesRead = zis.read(bs, 0, 1024)
              }

              outputStream.close()
            }
            zis.closeEntry()
            nextEntry = zis.getNextEntry
          }
          zis.close()

          // After this only the unpacked folder remains, and the existence check above still
          // counts the resource as cached.
          Files.delete(Paths.get(dstFile.toString))
        }
      }

      // A cached resource also returns its path; None only means the key is not in the bucket.
      if (isZipped)
        Some(dstFolder.toString)
      else
        Some(dstFile.toString)

    }
    else
      None
  }

}
