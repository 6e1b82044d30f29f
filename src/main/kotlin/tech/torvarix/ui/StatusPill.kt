package tech.torvarix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A short status label on its tone's soft fill, in the tone's strong colour. */
@Composable
fun StatusPill(text: String, tone: Tone) {
    // Background comes before padding, so the fill also covers the padding; maxLines keeps the
    // pill one line high.
    Text(
        text = text,
        color = tone.fg,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        modifier = Modifier.background(tone.bg, QfShapes.pill).padding(horizontal = 8.dp, vertical = 2.dp),
    )
}
