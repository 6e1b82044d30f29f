package tech.torvarix.desktop

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import tech.torvarix.core.pdf.Hit
import tech.torvarix.core.pdf.Word

/** On a pointer event, reports the hit's last word as hovered. */
internal fun HoverHandler(onHover: (Word?) -> Unit, h: Hit) =
    { _: AwaitPointerEventScope, _: PointerEvent -> onHover(h.words.lastOrNull()) }
