package com.ixroren.ocr.transformers

object Mmcv {

  // Normalizes interleaved 3-channel pixel data: optional channel swap, then (x - mean) / std per channel
  def imnormalize(img: Array[Float], mean: Array[Float], std: Array[Float], to_rgb: Boolean = true): Array[Float] = {
    val stdinv = std.map(1 / _)
    // Integer division drops trailing values when the length is not a multiple of 3; for example,
    // 7 floats give 2 pixels and 6 outputs.
    var img_sliced = (0 to img.length / 3 - 1).map(x => Array(img(x * 3), img(x * 3 + 1), img(x * 3 + 2)))
    if (to_rgb) {
      img_sliced = img_sliced.map(x => Array(x(2), x(1), x(0)))
    }
    // The swap happens first, so mean and std apply in swapped order. For example, 130 with mean
    // 127.5 and std 2 gives 1.25.
    img_sliced = img_sliced.map(x => Array(x(0) - mean(0), x(1) - mean(1), x(2) - mean(2)))
    img_sliced = img_sliced.map(x => Array(x(0) * stdinv(0), x(1) * stdinv(1), x(2) * stdinv(2)))
    img_sliced.flatten.toArray
  }

}
