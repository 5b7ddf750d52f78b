/*
 * Estimates text font size and the skew angle of scanned page images from projection profiles of
 * bright pixels. For font size, `detectFontSize` counts bright pixels per row, then runs
 * `autocorrelation`, `averageFilter` and `findLocalMax` to find the line period, and uses
 * `findHighEnergyLen` to subtract the gap between lines. For skew, `detectSkewAngle` rotates the
 * image through a range of angles and keeps the angle whose column profile of white pixels is most
 * concentrated. The methods share no state.
 */
package com.ixroren.ocr

import java.awt.image.BufferedImage

import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation

trait AdaptiveImageProcessing extends ImageProcessing with GrayScaleColors {

  def detectFontSize(image: BufferedImage, minFontSize: Int = 5): Option[Int] = {
    val projections = Array.fill(image.getHeight)(0d)
    val (imgW, imgH) = (image.getWidth, image.getHeight)
    for (i <- 0 until imgW) {
      for (j <- 0 until imgH) {
        val pixVal = PixelHelper(image).getGrayValue(i, j)
        // A row's count is the number of pixels in it with gray value above 205.
        if (pixVal > 205) {
          projections(j) += 1
        }
      }
    }

    //finding the best matching shift
    val auto = averageFilter(autocorrelation(projections).toList, 5)
    if (auto.size > 3) {
      findLocalMax(auto, minFontSize).flatMap { periodSize =>
        findHighEnergyLen(projections, periodSize).flatMap { highEnLen =>
          // Period minus high-energy rows, plus one more for odd periods. For example, period 20
          // with 7 high rows gives 13, and period 21 with 7 gives 13.
          val detectedSize = periodSize - (highEnLen + periodSize % 2)
          if (detectedSize >= minFontSize) Some(detectedSize) else None
        }
      }
    } else None

  }

  /**
   * Returns one normalized overlap score for each shift from 5 up to 95% of the profile length.
   */
  def autocorrelation(projections: Array[Double]): Seq[(Int, Double)] = {

    // scaling to 1-0 range
    val maxVal = projections.max.toFloat
    val scaledProjections = projections.map(x => x / maxVal)

    val limit = 0.95 * projections.length
    for (shift <- 5 until limit.toInt) yield {
      val sum = scaledProjections
        .drop(shift)
        .zip(scaledProjections.dropRight(shift))
        .map { case (x, y) => x * y }
        .sum
      // Divides by the distance to the limit, not by the number of overlapping pairs. With length
      // 100 the limit is 95, so shift 10 is divided by 85.
      shift -> sum / (limit - shift)
    }
  }

  /**
   * Returns the median spacing, in list positions, between local maxima of the scores, or None if
   * fewer than two peaks exist.
   */
  def findLocalMax(shifts: List[(Int, Double)], minFontSize: Double): Option[Int] = {
    //greater than element before
    val gtBefore = shifts.zip(shifts.tail).map { case (x, y) => y._2 > x._2 }

    //greater than element after
    val gtAfter = shifts.zip(shifts.tail).map { case (x, y) => x._2 > y._2 }.tail

    //both true
    val combined = gtBefore.zip(gtAfter).map { case (x, y) => x && y }

    // Index k marks a peak at shifts(k+1). That offset cancels out in the differences below.
    val maxLocations = combined.zipWithIndex.filter(_._1).map(_._2.toDouble)

    if (maxLocations.size >= 2) {

      //distances between local maximums
      val strideLens = maxLocations
        .zip(maxLocations.tail)
        .map { case (x1, x2) => x2 - x1 }
        .filter(len => len > minFontSize * 2)

      val mean = strideLens.sum / strideLens.length
      val stdCalc = new StandardDeviation()

      //Standard Deviation
      val std = stdCalc.evaluate(strideLens.toArray)

      // Keeps strides strictly within one standard deviation of the mean. If every stride is
      // equal (or there is only one), std is 0 and all of them are kept.
      val filtered = strideLens
        .filter(len => Math.abs(len - mean) < std || std == 0)
        .sorted

      //median
      filtered.headOption.map { _ =>
        // After sorting, the middle element is the median. For an even count, the upper of the two
        // middle values is used.
        filtered(filtered.length / 2).toInt
      }

    } else None
  }

  /**
   * For each start offset within one period, counts the rows above that window's mean, then
   * returns the median of those counts.
   */
  private def findHighEnergyLen(projections: Array[Double], periodSize: Int): Option[Int] = {
    val result = (for (shift <- 0 until periodSize) yield {
      val slice = projections.slice(shift, periodSize + shift)
      val mean = slice.sum / slice.length

      slice.count(_ > mean)
    }).sorted
    result.headOption.map(_ => result(result.length / 2))
  }

  @deprecated
  private def hamming(projections: Array[Double]): Array[Double] = {
    projections.zipWithIndex.map { case (value, idx) =>
      value * math.sin(idx.toFloat / projections.size * Math.PI)
    }
  }

  private def averageFilter(signal: List[(Int, Double)], window: Int): List[(Int, Double)] = {
    // Pads window-1 zero entries on both ends so the early and late positions have full slices.
    val paddedSignal = Array.fill(window - 1)(0 -> 0d) ++ signal ++ Array.fill(window - 1)(
      0 -> 0d)

    (for (idx <- 0 until signal.length - 1) yield {
      // Averages 2*window padded values, which ends up mixing earlier and later neighbours. The
      // shift key of the original entry is kept, and the result is one entry shorter than the
      // input.
      val average = paddedSignal.slice(idx, idx + 2 * window).map(_._2).sum / (2 * window)
      signal(idx)._1 -> average
    }).toList
  }

  /** Returns skew angle for image correction. Detects skew angle and rotation for deskewing
    * scanned images.
    *
    * @param image
    *   input image
    * @return
    *   detected skew angle
    */
  protected def detectSkewAngle(
      image: BufferedImage,
      halfAngle: Double,
      resolution: Double): Double = {

    // Adding one step to the upper bound includes +halfAngle. Angles are scored in parallel.
    val angleScores = Range.Double(-halfAngle, halfAngle + resolution, resolution).par.map {
      angle =>
        val rotImage = rotate(image, angle)
        val projections = Array.fill(rotImage.getWidth)(0)
        val (imgW, imgH) = (rotImage.getWidth, rotImage.getHeight)
        var upMost: Int = imgH
        var downMost: Int = 0
        var leftMost: Int = imgW
        var rightMost: Int = 0
        for (i <- 0 until imgW) {
          for (j <- 0 until imgH) {
            val pixVal = PixelHelper(rotImage).getGrayValue(i, j)
            if (pixVal == GrayScale.WHITE) {
              projections(i) += 1
              if (i < leftMost) leftMost = i
              if (i > rightMost) rightMost = i
              if (j > downMost) downMost = j
              if (j < upMost) upMost = j
            }
          }
        }

        val (w, h) = (rightMost - leftMost, downMost - upMost)
        // Divides by the area of the white pixels' bounding box, so a spread-out rotation scores
        // lower.
        val score = criterionFunc(projections) / (w * h)
        (angle, score)
    }.toMap
    angleScores.maxBy(_._2)._1

  }

  /** Getting Maximum variance
    */
  private def criterionFunc(projections: Array[Int]): Double = {
    // Squared column counts reward concentration. Counts [4,0] give 16, while [2,2] give only 8.
    projections.map(Math.pow(_, 2)).sum
  }

  private def minAreaRect(pointList: List[(Int, Int)]): (Int, Int) = {
    val maxX = pointList.maxBy(_._2)._2
    val minX = pointList.minBy(_._2)._2

    val maxY = pointList.maxBy(_._1)._1
    val minY = pointList.minBy(_._1)._1
    (maxX - minX, maxY - minY)
  }

}
