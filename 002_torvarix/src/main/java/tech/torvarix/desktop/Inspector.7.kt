package tech.torvarix.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlin.io.copyTo
import kotlin.io.extension
import kotlin.io.nameWithoutExtension
import kotlin.io.writeText

/** Quiet text colour, used for the collapse button glyph when not hovered. */
private val FaintC = Color(0xFFA9AFBD)

/**
 * These are evaluated once at file load, so a theme change while running does not recolour them.
 */
private val GreenC = if (isSystemInDarkTheme()) Color(0xFF3DD48A) else Color(0xFF0F9D58)
private val Hairline = if (isSystemInDarkTheme()) Color(0xFF262C3A) else Color(0xFFE7E0D1)

/** A small bordered chip button showing [glyph], with a subtle tint while hovered. */
@Composable
private fun CollapseButton(glyph: String, onClick: () -> Unit) {
    // Hover state lives per button instance, driven by pointer enter and exit rather than click
    // state.
    var hover by remember { mutableStateOf(false) }
    Surface(
        shape = RoundedCornerShape(4.dp),
        color = if (hover) Color(0xFFE4EFE9) else Color.Transparent, // very light green wash on hover
        border = BorderStroke(1.dp, Hairline),
        modifier = Modifier.size(24.dp, 20.dp)
            .onPointerEvent(PointerEventType.Enter) { hover = true }
            .onPointerEvent(PointerEventType.Exit) { hover = false }
            .clickable { onClick() }
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(glyph, color = if (hover) GreenC else FaintC, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Moves a receipt PDF into [dest], giving it a numbered name if one with the same name is already there,
 * and writes [reason], if given, into a note beside it. The move fails, and the copy is removed again,
 * when the original cannot be deleted.
 */
private fun fileAway(original: File, dest: File, reason: String?): Result<File> = runCatching {
    // Creates the folder and any missing parents on first use; an existing folder is left as is.
    dest.mkdirs()
    var target = File(dest, original.name)
    var n = 2
    // Numbering starts at 2, so a second "receipt.pdf" becomes "receipt (2).pdf", then "receipt
    // (3).pdf", keeping the first copy's plain name.
    while (target.exists()) {
        target = File(dest, "${original.nameWithoutExtension} ($n).${original.extension}")
        n++
    }
    // copyTo throws if the target exists; the loop above ensures it does not, so an existing file
    // is never overwritten.
    original.copyTo(target)
    // Copy then delete stands in for a move, so a failed delete is the only point where the
    // receipt would sit in both folders.
    if (!original.delete()) {
        // The original is still in place (for example, open in a viewer), so take the copy back out
        // rather than leave the receipt in two folders.
        target.delete()
        error("${original.name} is open in another program (a PDF viewer?), so Windows would not let it " +
            "be moved. Close it and it will be picked up on the next pass.")
    }
    // The reason is written as a small note beside the filed receipt.
    if (reason != null) File(target.parentFile, "${target.nameWithoutExtension} - why.txt").writeText("${reason.trimEnd()}\n")
    // The returned file is the copy's final name, which may carry a number, so callers should use
    // it rather than the original name.
    target
}

/** Number of receipt PDFs waiting in the in folder. */
fun pendingReceipts(): Int = inFolder()?.listFiles { f -> f.isFile && f.name.lowercase().endsWith(".pdf") }?.size ?: 0
/** The watcher's folders, as resolved by [Folders]. */
fun inFolder(): File? = Folders.inbox()
fun outFolder(): File? = Folders.out()
fun failedFolder(): File? = Folders.failed()
