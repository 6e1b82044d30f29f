package tech.torvarix.desktop

import androidx.compose.ui.geometry.Offset
import tech.torvarix.core.pdf.Inspected
import tech.torvarix.core.pdf.Word

/** Tapping a word anywhere on the page picks it. */
internal fun WordPick(ins: Inspected, k: Float, onPick: (Word) -> Unit): (Offset) -> Unit =
    { pos: Offset -> ins.grid.wordAt(pos.x / k, pos.y / k)?.let(onPick) }
