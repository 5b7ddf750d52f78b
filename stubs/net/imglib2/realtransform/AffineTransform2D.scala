// Stand-in for imglib2-realtransform's AffineTransform2D (not served by any registry reached
// here), with the members CLIJ2's scale2D calls: a 2D affine transform as a 2 x 3 matrix; translate
// and scale apply after the transform built so far.
package net.imglib2.realtransform

class AffineTransform2D {

  private val m = Array(Array(1.0, 0.0, 0.0), Array(0.0, 1.0, 0.0))

  def translate(t: Array[Double]): Unit = { m(0)(2) += t(0); m(1)(2) += t(1) }

  def scale(sx: Double, sy: Double): Unit = { m(0).indices.foreach(c => m(0)(c) *= sx); m(1).indices.foreach(c => m(1)(c) *= sy) }

  def get(row: Int, column: Int): Double = m(row)(column)

}
