/*
 * Case classes pairing a brand name with its float-valued rectangle.
 */
package com.ixroren.ocr.schema

case class Rectangle2(x: Float, y: Float, width: Float, height: Float)

case class ImageBrand(name: String, rectangle: Rectangle2)
