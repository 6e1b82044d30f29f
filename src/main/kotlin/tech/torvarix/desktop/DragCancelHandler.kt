/*
 * Sets both pieces of drag state to null and does not touch the document's hits.
 */
package tech.torvarix.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import tech.torvarix.core.pdf.Hit

/**
 * Drag-cancel handler: resets the drag state without re-anchoring.
 */
internal class DragCancelHandler(
  private val dragging: MutableState<Hit?>,
  private val dragTo: MutableState<Offset?>,
) : () -> Unit {
  override fun invoke() {
    // Both are cleared together because the drop handler acts only when both the hit and the
    // position are set.
    dragging.value = null; dragTo.value = null
  }
}
