/*
 * Starts a wire drag by passing four handlers to detectDragGestures. DragToUpdate writes each
 * pointer position into dragTo, the same state CanvasPainter reads.
 */
package tech.torvarix.desktop

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import tech.torvarix.core.pdf.Hit
import tech.torvarix.core.pdf.Inspected

/** Drag-to-link: start, end, cancel and move handlers for dragging a wire. */
internal suspend fun PointerInputScope.detectDrag(
    doc: Doc, k: Float, dragging: MutableState<Hit?>,
    dragTo: MutableState<Offset?>, ins: Inspected,
) {
    // The arguments are positional, so the order must stay start, end, cancel, drag.
    detectDragGestures(
        DragStartHandler(doc, k, dragging, dragTo),
        DragEndHandler(ins, k, dragging, dragTo, doc),
        DragCancelHandler(dragging, dragTo),
        DragToUpdate(dragTo),
    )
}
