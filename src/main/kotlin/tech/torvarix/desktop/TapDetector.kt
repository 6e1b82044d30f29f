/*
 * Turns a tap on the page into a picked word through WordPick.
 */
package tech.torvarix.desktop

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import tech.torvarix.core.pdf.Inspected
import tech.torvarix.core.pdf.Word

internal suspend fun PointerInputScope.detectTap(
    ins: Inspected, k: Float, onPick: (Word) -> Unit,
) {
    // WordPick scales the tap position by 1/k, and a tap on no word does nothing.
    detectTapGestures(onTap = WordPick(ins, k, onPick))
}
