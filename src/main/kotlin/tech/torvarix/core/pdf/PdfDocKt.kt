@file:JvmName("PdfDocKt")

package tech.torvarix.core.pdf

import java.io.File

/**
 * Inspect a whole PDF in one pass: page dims (points), words with positions, and the resolved label
 * [Grid].
 */
fun inspect(file: File): Inspected = PdfDoc.open(file).use { d ->
  // Pages stacked vertically in one coordinate space (y offset by the page heights above), as in
  // renderAll. width is the max width over pages; offset ends as the total document height.
  var offset = 0f
  var width = 0f
  val words = ArrayList<Word>()
  for (p in 0 until d.pageCount) {
    val (w, h) = d.pageSize(p)
    width = maxOf(width, w)
    // Shift each page's words down by the heights above so y is document-wide.
    d.words(p).forEach { words.add(it.copy(y0 = it.y0 + offset, y1 = it.y1 + offset)) }
    offset += h
  }
  val grid = Grid(words)
  // offset now equals the summed page heights.
  Inspected(file, 0, width, offset, words, grid, detect(grid))
}
