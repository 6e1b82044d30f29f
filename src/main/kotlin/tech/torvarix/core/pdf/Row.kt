package tech.torvarix.core.pdf

/** A horizontal band of words (one printed line), with the space-joined row text. */
data class Row(
  val index: Int,
  val y: Float,
  val words: List<Word>,
) {
  /**
   * Single spaces join words, so original spacing and column gaps are lost.
   */
  val text: String get() = words.joinToString(" ") { it.text }
  /**
   * Throws on an empty row; rows must hold at least one word.
   */
  val x0: Float get() = words.minOf { it.x0 }
  val x1: Float get() = words.maxOf { it.x1 }
}
