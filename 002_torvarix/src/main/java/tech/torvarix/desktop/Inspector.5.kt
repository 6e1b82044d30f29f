package tech.torvarix.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

private val InkC = Color(0xFF09090B)

private val PAPER_SIZES = emptyList<String>()

/**
 * Uses the shorter side so portrait and landscape pages get the same answer. For example, 842 x
 * 595 gives 595, which is "A4", and 612 x 792 gives 612, which falls through to "Letter".
 */
private fun guessPaperSize(pageWidth: Float, pageHeight: Float): String {
    val w = minOf(pageWidth, pageHeight)
    return when {
        // The checks run in ascending order, so each branch only sees widths at or above the
        // previous bound.
        w < 190 -> "Thermal 58mm"
        w < 350 -> "Thermal 80mm"
        w < 500 -> "A5"
        w < 600 -> "A4"
        else -> "Letter"
    }
}

@Composable
private fun PaperSizePicker(current: String, onSet: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // The Box anchors the dropdown to the button's top-start corner.
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(onClick = { open = true }) {
            Text("Paper: $current", color = InkC, fontSize = 11.sp)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The menu lists exactly the entries of PAPER_SIZES. Picking one reports it and closes
            // the menu.
            PAPER_SIZES.forEach { s ->
                DropdownMenuItem(text = { Text(s) }, onClick = { onSet(s); open = false })
            }
        }
    }
}
