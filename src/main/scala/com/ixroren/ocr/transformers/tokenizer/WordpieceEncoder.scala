package com.ixroren.ocr.transformers.tokenizer

/**
 * Splits a token into word pieces of the vocabulary, longest first from the left; pieces after the
 * first are looked up with the "##" prefix. A token with no full split becomes [UNK].
 * Each piece comes with its id first.
 */
class WordpieceEncoder(vocabulary: Map[String, Int], unknownToken: String = "[UNK]") extends Serializable {

  def encode(token: String): Seq[(Int, String)] = {
    val pieces = Iterator.iterate(Option((0, List.empty[(Int, String)]))) {
      case Some((start, found)) =>
        (token.length until start by -1).view
          .map(end => (if (start > 0) "##" else "") + token.substring(start, end) -> end)
          .find { case (piece, _) => vocabulary.contains(piece) }
          .map { case (piece, end) => (end, (vocabulary(piece), piece) :: found) }
      case None => None
    }.takeWhile(_.isDefined).map(_.get).find(_._1 == token.length)
    pieces.map(_._2.reverse).filter(_.nonEmpty)
      .getOrElse(Seq((vocabulary.getOrElse(unknownToken, 0), unknownToken)))
  }

}
