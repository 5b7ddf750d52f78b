// Stand-in for the NLP library's TensorFlow support (the same maker's library, not served here),
// written from this project's callers, on the real TensorFlow Java: the SavedModel folder travels
// zipped with the stage and is loaded (tag "serve") once per JVM.
package com.ixroren.ml.tensorflow

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, File}
import java.nio.file.{Files, Path, Paths}
import java.util.UUID
import java.util.zip.{ZipEntry, ZipInputStream, ZipOutputStream}

import com.ixroren.nlp.ParamsAndFeaturesWritable
import org.apache.hadoop.fs.{Path => HPath}
import org.apache.spark.sql.SparkSession
import org.tensorflow.{SavedModelBundle, Session}

import scala.collection.JavaConverters._
import scala.collection.concurrent.TrieMap

class TensorflowWrapper(val model: Array[Byte], val tags: Array[String] = Array("serve")) extends Serializable {

  private val id = UUID.randomUUID().toString

  /**
   * configProtoBytes is ignored in this stub, so the bundle loads with TensorFlow's default
   * session settings; the library's wrapper applies these bytes to the session as its ConfigProto.
   */
  def getTFSessionWithSignature(configProtoBytes: Option[Array[Byte]] = None): Session =
    TensorflowWrapper.bundles.getOrElseUpdate(id, {
      val dir = Files.createTempDirectory("tf_model")
      TensorflowWrapper.unzip(model, dir)
      SavedModelBundle.load(dir.toString, tags: _*)
    }).session()

  /** Writes the SavedModel folder. */
  def saveToFolder(folder: Path): Unit = TensorflowWrapper.unzip(model, folder)

}

object TensorflowWrapper {

  private val bundles = TrieMap.empty[String, SavedModelBundle]

  def read(folder: String, zipped: Boolean = true, useBundle: Boolean = true,
           tags: Array[String] = Array("serve")): (TensorflowWrapper, Option[Array[String]]) = {
    val root = Paths.get(folder)
    val out = new ByteArrayOutputStream()
    val zip = new ZipOutputStream(out)
    Files.walk(root).iterator().asScala.filter(Files.isRegularFile(_)).foreach { file =>
      zip.putNextEntry(new ZipEntry(root.relativize(file).toString.replace(File.separatorChar, '/')))
      Files.copy(file, zip)
      zip.closeEntry()
    }
    zip.close()
    (new TensorflowWrapper(out.toByteArray, tags), None)
  }

  private def unzip(bytes: Array[Byte], folder: Path): Unit = {
    val zip = new ZipInputStream(new ByteArrayInputStream(bytes))
    Iterator.continually(zip.getNextEntry).takeWhile(_ != null).foreach { entry =>
      val target = folder.resolve(entry.getName)
      Files.createDirectories(target.getParent)
      Files.copy(zip, target)
    }
    zip.close()
  }

}

trait WriteTensorflowModel extends ParamsAndFeaturesWritable {

  /** Writes the SavedModel under <path>/<filename>. */
  def writeTensorflowModelV2(path: String, spark: SparkSession, tensorflow: TensorflowWrapper, suffix: String,
                             filename: String, configProtoBytes: Option[Array[Byte]] = None): Unit =
    tensorflow.saveToFolder(Paths.get(new HPath(path, filename).toUri.getPath))

}

trait ReadTensorflowModel {

  val tfFile: String

  /** Reads the SavedModel that WriteTensorflowModel wrote under <path>/<tfFile>. */
  def readTensorflowModel(path: String, spark: SparkSession, suffix: String, zipped: Boolean = true,
                          useBundle: Boolean = true, tags: Array[String] = Array("serve")): TensorflowWrapper =
    TensorflowWrapper.read(new HPath(path, tfFile).toUri.getPath, zipped, useBundle, tags)._1

}
