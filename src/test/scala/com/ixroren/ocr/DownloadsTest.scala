/*
 * Checks that every pretrained stage can be saved, zipped and published into a local S3 store
 * directory, then fetched back through pretrained(), including reuse of the download cache. The
 * companion's lazy store and server are shared by all instances. The constructor points Spark's S3
 * endpoint at that server and gives each instance a new cache folder before any test runs. publish
 * writes the stage to disk and zips it under the key the companion's defaults resolve to, which is
 * where pretrained() then finds it. Further tests cover the downloader used from Python, a
 * downloader built from session credentials, and Tesseract model data fetched into the cache.
 */
package com.ixroren.ocr

import java.io.FileOutputStream
import java.nio.file.{Files, Path, Paths}
import java.util.zip.{ZipEntry, ZipOutputStream}

import com.amazonaws.auth.BasicSessionCredentials
import com.ixroren.nlp.HasPretrained
import com.ixroren.nlp.pretrained.ResourceDownloader
import com.ixroren.ocr.TestSpark._
import com.ixroren.ocr.transformers._
import com.ixroren.stubs.LocalS3Server
import com.ixroren.util.{ConfigHelper, OcrStart}
import org.apache.spark.ml.util.MLWritable
import org.apache.spark.sql.Row
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

/** Models and model data fetched from S3 - here the local S3 stand-in on a free port. */
class DownloadsTest extends SparkTest {

  import DownloadsTest._
  // Reading s3 here creates the shared server on first use, so its endpoint is set before any
  // client in this JVM is built.
  spark.conf.set(ConfigHelper.awsEndpoint, s3.endpoint)
  // JUnit 5 makes a new instance per test method, so each test starts with an empty cache and its
  // first pretrained() call must go to the store.
  spark.conf.set(ConfigHelper.pretrainedCacheFolder, tempDir().toString)
  // the model-data client uses the SDK's default credential chain
  System.setProperty("aws.accessKeyId", "test")
  System.setProperty("aws.secretKey", "test")


  /** Saves the stage and puts its zip where the pretrained() defaults of its companion look. */
  def publish(stage: MLWritable, companion: HasPretrained[_]): Path = {
    // The stage is written into a "stage" subfolder of a new temp directory, so the walk below
    // sees only this stage's files.
    val saved = tempDir().resolve("stage")
    stage.write.save(saved.toString)
    // The key is bucket / defaultLoc / name_lang.zip, so a companion with default name "m" and
    // language "en" lands at .../m_en.zip. defaultModelName.get throws if the companion has no
    // default name.
    val zip = store.resolve(ResourceDownloader.s3Bucket).resolve(companion.defaultLoc)
      .resolve(s"${companion.defaultModelName.get}_${companion.defaultLang}.zip")
    Files.createDirectories(zip.getParent)
    val out = new ZipOutputStream(new FileOutputStream(zip.toFile))
    // Entry names are relative to the saved root, so the zip unpacks to the same layout the stage
    // wrote. Only regular files get entries; folders follow from the entry paths.
    Files.walk(saved).iterator().asScala.filter(Files.isRegularFile(_)).foreach { f =>
      out.putNextEntry(new ZipEntry(saved.relativize(f).toString)); Files.copy(f, out); out.closeEntry()
    }
    // Closing writes the zip's central directory; without it the archive cannot be read. The path
    // is returned so callers can delete or size it.
    out.close()
    zip
  }

  @Test def pretrainedModels(): Unit = {
    val pt = tempDir()
    // A one-byte file is loaded as the Pytorch model for both V2 stages below.
    Files.write(pt.resolve("model.pt"), Array[Byte](1))
    // This vocabulary is set on the NER v2 stage and compared again after download, which shows it
    // survives save, zip and load.
    val vocabulary = Map("[CLS]" -> 0, "[SEP]" -> 1, "[PAD]" -> 2, "[UNK]" -> 7)
    // Each stage is paired with its companion, published, and reduced to its class so the
    // downloaded result can be compared by type.
    val published = Seq[(MLWritable, HasPretrained[_])](
      ImageTextDetector.loadOnnxModel(model("text_detector"), spark) -> ImageTextDetector,
      ImageTableDetector.loadOnnxModel(model("table_detector"), spark) -> ImageTableDetector,
      ImageHandwrittenDetector.loadOnnxModel(model("handwritten_detector"), spark) -> ImageHandwrittenDetector,
      ImageHandwrittenTextRecognizer.loadOnnxModel(model("handwritten_recognizer"), spark) -> ImageHandwrittenTextRecognizer,
      ImageTextCleaner.loadOnnxModel(model("text_detector"), spark) -> ImageTextCleaner,
      VisualDocumentNER.loadTFModel(model("tf_ner"), spark) -> VisualDocumentNER,
      VisualDocumentNERv2.loadOnnxModel(model("visual_ner_v2"), spark).setVocabulary(vocabulary) -> VisualDocumentNERv2,
      VisualDocumentClassifier.loadTFModel(model("tf_classifier"), spark) -> VisualDocumentClassifier,
      ImageTextDetectorV2.loadPytorchModel(pt.toString, spark) -> ImageTextDetectorV2,
      ImageToTextV2.loadPytorchModel(pt.toString, spark) -> ImageToTextV2)
      .map { case (stage, companion) => (stage.getClass, companion, publish(stage, companion)) }

    // The first pretrained() call fetches the zip from the store. Deleting the zip before the
    // second call means that call can only succeed from the cache.
    published.foreach { case (cls, companion, zip) =>
      assertEquals(cls, companion.pretrained().getClass)
      Files.delete(zip) // the second call uses the cache
      assertEquals(cls, companion.pretrained().getClass)
    }
    assertEquals(vocabulary, VisualDocumentNERv2.pretrained().getVocabulary)
    val detector = ImageTableDetector.pretrained()
    // A blank 640 x 320 page with an empty string drawn on it must give the downloaded table
    // detector zero regions.
    val page = new BinaryToImage().setImageType(java.awt.image.BufferedImage.TYPE_3BYTE_BGR)
      .transform(binaryFiles("t.png" -> encode(textImage("", 640, 320))))
    assertEquals(0, detector.transform(page).head().getAs[Seq[Row]]("table_regions").size)
    // A name with no zip in the store surfaces as FileNotFoundException rather than a null model.
    assertThrows(classOf[java.io.FileNotFoundException], () => ImageTableDetector.pretrained("missing"))
  }

  @Test def pythonDownloaderAndStart(): Unit = {
    // These language and location arguments name the same zip publish writes for
    // ImageTableDetector, so size and download both find it.
    val zip = publish(ImageTableDetector.loadOnnxModel(model("table_detector"), spark), ImageTableDetector)
    assertEquals(Files.size(zip).toString,
      OcrPythonResourceDownloader.getDownloadSize("general_model_table_detection_v2", "en", "clinical/ocr/"))
    assertTrue(OcrPythonResourceDownloader.downloadModel("ImageTableDetector", "general_model_table_detection_v2", "en",
      "clinical/ocr/").isInstanceOf[ImageTableDetector])
    // An unknown class name fails with a RuntimeException whose message names it.
    assertTrue(assertThrows(classOf[RuntimeException], () => OcrPythonResourceDownloader.downloadModel("Nope", "x"))
      .getMessage.contains("Unsupported Model: Nope"))

    // The three arguments become session credentials on the downloader's gateway, as the next two
    // lines check.
    val downloader = OcrStart.createDownloader("id", "secret", "token")
    val credentials = downloader.awsGateway.credentials.getCredentials.asInstanceOf[BasicSessionCredentials]
    assertEquals(("id", "secret", "token"), (credentials.getAWSAccessKeyId, credentials.getAWSSecretKey, credentials.getSessionToken))
    // A new cache folder forces the next pretrained() to go through the replaced downloader
    // instead of a cached copy.
    spark.conf.set(ConfigHelper.pretrainedCacheFolder, tempDir().toString)
    // This assigns a global in ResourceDownloader, so it stays in force for later tests in the
    // same JVM.
    ResourceDownloader.defaultDownloader = downloader
    assertTrue(ImageTableDetector.pretrained().isInstanceOf[ImageTableDetector])
  }

  @Test def tesseractModelData(): Unit = {
    // Model data is placed under its own key in the same store. The source file comes from the
    // system Tesseract install, which the test needs present.
    val data = store.resolve("aux-resources.example/ocr/public/models/fast/eng.traineddata")
    Files.createDirectories(data.getParent)
    Files.copy(Paths.get("/usr/share/tesseract-ocr/5/tessdata/eng.traineddata"), data)
    val page = new BinaryToImage().transform(binaryFiles("a.png" -> encode(textImage("Hello world"))))
    // FAST model data is downloaded on demand into the cache under ocr/fast, which the check two
    // lines down relies on.
    val fast = new ImageToText().setModelType(ModelType.FAST).transform(page).head()
    assertTrue(fast.getAs[String]("text").contains("Hello"), fast.toString)
    assertTrue(Files.exists(Paths.get(spark.conf.get(ConfigHelper.pretrainedCacheFolder), "ocr", "fast", "eng.traineddata")))
    // French data is absent from the store, so with downloading on, the failure is reported in the
    // row's exception column rather than thrown.
    val missing = new ImageToText().setLanguage(Language.FRA).setDownloadModelData(true).transform(page).head()
    assertTrue(missing.getAs[String]("exception").contains("Can't download model data file."))
  }

}

/**
 * Lazy vals in the companion are created once per JVM and shared by every test instance.
 */
object DownloadsTest {
  /** One S3 stand-in for the JVM: clients keep the endpoint they were built with. */
  lazy val store: Path = tempDir()
  lazy val s3 = new LocalS3Server(store)
}
