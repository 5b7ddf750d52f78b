// Stand-in for the NLP library's map feature (the same maker's library, not served here), written
// from this project's callers: a map kept with the stage, saved under <stage>/fields/<name>.
package com.ixroren.nlp.serialization

import java.io.{ObjectInputStream, ObjectOutputStream}

import com.ixroren.nlp.HasFeatures
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.SparkSession

class MapFeature[K, V](model: HasFeatures, val name: String) extends Serializable {

  model.features += this

  private var value: Option[Map[K, V]] = None

  def setValue(v: Map[K, V]): Unit = value = Option(v)

  def getValue: Map[K, V] = value.getOrElse(throw new NoSuchElementException(s"Feature $name is not set"))

  private def file(path: String) = new Path(new Path(path, "fields"), name)

  def serialize(spark: SparkSession, path: String): Unit = value.foreach { v =>
    val f = file(path)
    val out = new ObjectOutputStream(f.getFileSystem(spark.sparkContext.hadoopConfiguration).create(f))
    try out.writeObject(v) finally out.close()
  }

  def deserialize(spark: SparkSession, path: String): Unit = {
    val f = file(path)
    val fs = f.getFileSystem(spark.sparkContext.hadoopConfiguration)
    if (fs.exists(f)) {
      val in = new ObjectInputStream(fs.open(f))
      try value = Some(in.readObject().asInstanceOf[Map[K, V]]) finally in.close()
    }
  }

}
