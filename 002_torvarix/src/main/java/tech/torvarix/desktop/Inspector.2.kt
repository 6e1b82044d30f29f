package tech.torvarix.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.torvarix.core.pdf.Hit
import tech.torvarix.core.pdf.Role

@Composable
private fun ColumnScope.group(title: String, hits: List<Hit>) {
    // An empty group renders nothing, not even its title or the trailing gap, so absent categories
    // leave no blank header.
    if (hits.isEmpty()) return
    // Titles use a small faint monospace face to stay below the row text.
    Text(title, color = FaintC, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
    Spacer(Modifier.height(4.dp))
    // Hits render in list order; this function neither sorts nor removes duplicates.
    for (h in hits) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The 0.40/0.60 weights split the row width left over after the fixed 8.dp gap, so
            // name and value keep that ratio at any width.
            Column(Modifier.weight(0.40f)) {
                // A tax line carries its own label; every other hit shows its role's label.
                val nameLabel = if (h.role == Role.TAX_LINE) h.label else h.role.label
                Text(nameLabel, color = InkC, fontSize = 11.sp, lineHeight = 14.sp)
                // Marks values that were not set by the system.
                if (!h.bySystem) Text("set by you", color = GreenC, fontSize = 9.sp, lineHeight = 11.sp)
            }
            Spacer(Modifier.width(8.dp))
            // The value is coloured by its role's kind, falling back to ink.
            Text(
                h.value,
                Modifier.weight(0.60f),
                color = RoleColour[h.role.kind] ?: InkC,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.End,
                lineHeight = 14.sp,
            )
        }
    }
    // Bottom gap separates this group from the next; it only appears after a non-empty group.
    Spacer(Modifier.height(10.dp))
}
