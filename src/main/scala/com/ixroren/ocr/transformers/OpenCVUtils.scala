/*
 * Shows an OpenCV Mat in a Swing window by converting it to a frame, then blocks the calling
 * thread for the given delay in milliseconds.
 */
package com.ixroren.ocr.transformers

import org.bytedeco.javacv.{CanvasFrame, OpenCVFrameConverter}
import org.bytedeco.opencv.opencv_core._

object OpenCVUtils {

  def display(image: Mat, caption: String, delay:Long = 5000L): Unit = {
    val canvas = new CanvasFrame(caption, 1)

    // Closing this window ends the whole JVM, not only the frame.
    canvas.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE)
    canvas.setCanvasScale(1)

    val converter = new OpenCVFrameConverter.ToMat
    canvas.showImage(converter.convert(image))
    Thread.sleep(delay)
  }
}
