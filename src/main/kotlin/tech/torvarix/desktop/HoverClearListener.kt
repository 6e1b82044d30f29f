package tech.torvarix.desktop

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import tech.torvarix.core.pdf.Word

// Clears the hovered word whenever a pointer event arrives.
internal class HoverClearListener(private val onHover: (Word?) -> Unit) : (AwaitPointerEventScope, PointerEvent) -> Unit {
    /**
     * Ignores the scope and the event's contents, so any pointer event at all, whatever its type
     * or position, resets the hover to null.
     */
    override fun invoke(scope: AwaitPointerEventScope, event: PointerEvent) {
        onHover(null)
    }
}
