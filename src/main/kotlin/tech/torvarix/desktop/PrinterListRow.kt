/*
 * Draws one printer entry inside a caller's Row: a radio mark, the printer name, and a "System
 * default" tag when the name matches the system default. It holds no state, so the caller supplies
 * `on`.
 */
package tech.torvarix.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.torvarix.ui.Qf.Ink
import tech.torvarix.ui.StatusPill
import tech.torvarix.ui.Tone

/** One installed printer — its radio shows whether it is chosen; the system default is tagged. */
@Composable
internal fun RowScope.PrinterListRow(
    on: Boolean,
    printer: String,
) {
    // onClick is null, so the radio takes no taps of its own; the surrounding row has to handle
    // selection.
    RadioButton(
        selected = on,
        onClick = null,
        modifier = Modifier.size(20.dp),
    )
    Spacer(Modifier.width(12.dp))
    // weight(1f) lets the name fill the space between the radio and the tag, and a long name is
    // cut to one line with an ellipsis.
    Text(
        text = printer,
        modifier = Modifier.weight(1f),
        color = Ink,
        fontSize = 13.5.sp,
        fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
    // This is an exact string comparison, and Printing.systemDefault() is asked again on each
    // recomposition.
    if (printer == Printing.systemDefault()) {
        StatusPill("System default", Tone.Neutral)
    }
}
