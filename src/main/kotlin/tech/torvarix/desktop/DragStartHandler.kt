package tech.torvarix.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import tech.torvarix.core.pdf.Hit

/**
 * Drag-start handler: picks the hit whose last word's right-hand midpoint lies
 * within 14 px of the pointer and remembers the pointer position.
 */
internal class DragStartHandler(
  private val doc: Doc,
  private val k: Float,
  private val dragging: MutableState<Hit?>,
  private val dragTo: MutableState<Offset?>,
) : (Offset) -> Unit {
  /**
   * Both pos and the grab point are in screen pixels, so the 14 px reach stays the same at every
   * zoom.
   */
  override fun invoke(pos: Offset) {
    // The first matching hit wins when several grab points are within reach.
    val hit = doc.hits.firstOrNull {
      // last() throws if a hit has no words.
      val a = it.words.last()
      // Grab point in screen pixels: right edge, vertical middle, e.g. x1 = 100, y0 = 40, y1 = 50,
      // k = 2 gives (200, 90).
      val c = Offset(a.x1 * k, (a.y0 + a.y1) / 2 * k)
      (c - pos).getDistance() < 14f
    }
    // Null when nothing is within 14 px, so a later drop re-anchors nothing.
    dragging.value = hit
    // The pointer is recorded even when no hit was picked.
    dragTo.value = pos
  }
}
