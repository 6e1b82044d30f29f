package tech.torvarix.core.pdf

data class Hit(
  val role: Role,
  val rowIndex: Int,
  val label: String,
  val value: String,
  val words: List<Word>,
  val bySystem: Boolean,
) {
  /** True when the hit has words to anchor it on the page. */
  val anchored: Boolean get() = words.isNotEmpty()
  /**
   * Topmost glyph edge among the words; 0 when unanchored, so only compare y between anchored
   * hits.
   */
  val y: Float get() = words.minOfOrNull { it.y0 } ?: 0f
}
