/*
 * Gives mixers a GrayScale object with 8-bit white and black values.
 */
package com.ixroren.ocr

trait GrayScaleColors {
  object GrayScale {
    val WHITE = 0xFF
    val BLACK = 0x00
  }

}
