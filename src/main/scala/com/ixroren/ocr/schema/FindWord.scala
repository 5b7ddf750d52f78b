/*
 * Records a word together with its begin and end positions.
 */
package com.ixroren.ocr.schema

case class FindWord(word: String, begin: Int, end: Int)
