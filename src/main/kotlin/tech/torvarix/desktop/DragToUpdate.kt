package tech.torvarix.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

/** Live drag: track where the pointer is and consume the change. */
internal fun DragToUpdate(dragTo: MutableState<Offset?>) = { c: PointerInputChange, _: Offset ->
    dragTo.value = c.position
    c.consume()
}
