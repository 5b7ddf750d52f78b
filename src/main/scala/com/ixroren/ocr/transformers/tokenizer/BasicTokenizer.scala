package com.ixroren.ocr.transformers.tokenizer

/**
 * Splits text on white space and punctuation (each punctuation character is a token of its own),
 * lower-casing it unless case-sensitive.
 */
class BasicTokenizer(caseSensitive: Boolean = false) extends Serializable {

  def tokenize(text: String): Seq[String] = {
    val cased = if (caseSensitive) text else text.toLowerCase
    cased.split("\\s+").toSeq.flatMap { piece =>
      "\\p{Punct}|[^\\p{Punct}]+".r.findAllIn(piece).toSeq
    }.filter(_.nonEmpty)
  }

}
