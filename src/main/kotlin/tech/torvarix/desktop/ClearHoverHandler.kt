/*
 * Ignores the pointer scope and the event entirely and passes null to the hover callback, whatever
 * the pointer's position.
 */
package tech.torvarix.desktop

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import tech.torvarix.core.pdf.Word

/**
 * Pointer-exit handler: clears the hovered word.
 */
internal class ClearHoverHandler(
  private val onHover: (Word?) -> Unit,
) : (AwaitPointerEventScope, PointerEvent) -> Unit {
  override fun invoke(scope: AwaitPointerEventScope, event: PointerEvent) {
    onHover(null)
  }
}
