package com.ixroren.ocr.transformers

/**
 * Plain exception that carries only a message and no cause.
 */
class HOCRParseException1(message: String) extends Exception(message)
