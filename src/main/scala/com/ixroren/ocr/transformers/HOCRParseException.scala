/*
 * Exception type that carries only a message string, with no cause attached.
 */
package com.ixroren.ocr.transformers

class HOCRParseException(message: String) extends Exception(message)
