package tech.torvarix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.torvarix.core.pdf.Role

private val InkC = C.ink
private val FaintC = C.faint
private val GreenC = C.green
private val RedC = C.red

/**
 * Shows one read document as three blocks: the arithmetic checks, the found values grouped by role
 * kind, then the item lines. A null doc shows only a placeholder line.
 */
@Composable
private fun ValuesPanel(doc: Doc?, modifier: Modifier) {
    // The scroll is applied before the padding, so the 14 dp inset scrolls with the content.
    Column(
        modifier.background(Color(0xFFF8FAF8)).verticalScroll(rememberScrollState()).padding(14.dp)
    ) {
        val d = doc
        if (d == null) {
            Text("Nothing read yet.", color = FaintC, fontSize = 12.sp)
        } else {
            Text("ARITHMETIC", color = FaintC, fontSize = 9.sp,
                fontFamily = FontFamily.Monospace)
            Spacer(Modifier.height(5.dp))
            // No checks is not a pass.
            if (d.checks.isEmpty()) Text(
                "No relationships to check on this document — so nothing here proves the read.",
                color = Color(0xFF8C5E08), fontSize = 11.sp,
            )
            // A failed check also prints its expected and found values, so a wrong read can be
            // traced without opening the source document.
            for (c in d.checks) Row(
                Modifier.fillMaxWidth().padding(vertical = 2.dp)
            ) {
                Text(if (c.holds) "✓" else "✕",
                    color = if (c.holds) GreenC else RedC,
                    fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(6.dp))
                Column {
                    Text(c.name, color = InkC, fontSize = 11.sp)
                    if (!c.holds) Text("expected ${c.expected}, found ${c.found}",
                        color = RedC, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                }
            }

            Spacer(Modifier.height(14.dp))
            // Each group takes only the hits whose role kind matches, so a hit whose kind is none
            // of PARTY, DOC, MONEY or TAX is never shown here.
            group("PARTIES", d.hits.filter { it.role.kind == Role.Kind.PARTY })
            group("DOCUMENT", d.hits.filter { it.role.kind == Role.Kind.DOC })
            group("MONEY", d.hits.filter { it.role.kind == Role.Kind.MONEY })
            group("TAX", d.hits.filter { it.role.kind == Role.Kind.TAX })

            Spacer(Modifier.height(12.dp))
            Text("ITEMS (${d.lines.size})", color = FaintC, fontSize = 9.sp,
                fontFamily = FontFamily.Monospace)
            Spacer(Modifier.height(4.dp))
            // The weights add to 1.0 (0.52 + 0.28 + 0.20), so the name takes about half the width
            // that is left after the two 6 dp spacers.
            for (l in d.lines) Row(Modifier.fillMaxWidth().padding(vertical = 2.dp),
                verticalAlignment = Alignment.Top) {
                // Numbers stay pinned to the right so the columns line up down the page.
                Text(l.name, Modifier.weight(0.52f), color = InkC, fontSize = 11.sp,
                    lineHeight = 14.sp)
                Spacer(Modifier.width(6.dp))
                // Quantity, rate and amount are limited to one line, so a long value is cut off
                // rather than wrapped. Only the name may wrap, and the row is top-aligned so the
                // numbers stay level with its first line.
                Text("${l.qty} × ${l.rate}",
                    Modifier.weight(0.28f), color = FaintC, fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace, textAlign = TextAlign.End, maxLines = 1)
                Spacer(Modifier.width(6.dp))
                Text(l.amount, Modifier.weight(0.20f), color = InkC, fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace, textAlign = TextAlign.End, maxLines = 1)
            }
        }
    }
}
