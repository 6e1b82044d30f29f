package tech.torvarix.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import tech.torvarix.core.pdf.Hit
import tech.torvarix.core.pdf.Inspected

/**
 * Drop = re-anchor the dragged hit to the word under the cursor, if any, then
 * reset the drag state.
 */
internal class DragEndHandler(
  private val ins: Inspected,
  private val k: Float,
  private val dragging: MutableState<Hit?>,
  private val dragTo: MutableState<Offset?>,
  private val doc: Doc,
) : () -> Unit {
  override fun invoke() {
    // Re-anchoring needs both a dragged hit and a drop position; a drop on empty space leaves the
    // hit where it was.
    dragging.value?.let { h ->
      dragTo.value?.let { p ->
        ins.grid.wordAt(p.x / k, p.y / k)?.let { doc.reanchor(h, it) }
      }
    }
    // Reset even when nothing was re-anchored, so the next drag starts fresh.
    dragging.value = null; dragTo.value = null
  }
}
