package tech.torvarix.desktop

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import tech.torvarix.core.pdf.Inspected
import tech.torvarix.core.pdf.Word

/**
 * Pointer-move handler: reports the word under the pointer, converting screen
 * coordinates back to page coordinates with the scale [k].
 */
internal class HoverPointerHandler(
  private val onHover: (Word?) -> Unit,
  private val ins: Inspected,
  private val k: Float,
) : (AwaitPointerEventScope, PointerEvent) -> Unit {
  override fun invoke(scope: AwaitPointerEventScope, event: PointerEvent) {
    // Only the first pointer change is used; any other pointers are ignored.
    val p = event.changes.first().position
    // Dividing by k maps screen pixels to page units, e.g. k = 2 maps (300, 100) to (150, 50);
    // null means no word.
    onHover(ins.grid.wordAt(p.x / k, p.y / k))
  }
}
