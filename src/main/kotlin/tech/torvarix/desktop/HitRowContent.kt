/*
 * Renders one hit as a Compose row: a thin bar in color c on the left, then a column holding a
 * bold heading, the hit's value in monospace and, for user-set hits, a short note. The compact
 * flag changes only paddings, the spacer and the first two font sizes, never which texts appear.
 */
package tech.torvarix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.torvarix.core.pdf.Hit
import tech.torvarix.core.pdf.Role

// Row showing a hit: a colored bar, its role or label, its value and who set it.
internal class HitRowContent(private val c: Color, private val compact: Boolean, private val hit: Hit) {
    @Composable
    operator fun invoke() {
        // IntrinsicSize.Min sizes the row from its children's intrinsic height, which gives the
        // bar's fillMaxHeight a bound so it matches the text column.
        Row(
            modifier = Modifier.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The bar is the only purely visual element, and c is reused as the heading color so
            // the two match.
            Box(Modifier.width(3.dp).fillMaxHeight().background(c))
            Column(
                modifier = Modifier.padding(
                    horizontal = if (compact) 7.dp else 9.dp,
                    vertical = if (compact) 5.dp else 8.dp,
                ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A TAX_LINE hit shows its own label, since every hit of that role would otherwise
                // share the same role label; other roles show the role's label.
                Text(
                    text = if (hit.role == Role.TAX_LINE) hit.label else hit.role.label,
                    color = c,
                    fontSize = if (compact) 8.sp else 9.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 10.sp,
                    maxLines = 1,
                )
                Spacer(Modifier.height(if (compact) 2.dp else 3.dp))
                // A value that is empty or only whitespace falls back to the hit's label, and long
                // values wrap to at most two lines.
                Text(
                    text = hit.value.ifBlank { hit.label },
                    color = InkC,
                    fontSize = if (compact) 11.sp else 13.sp,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 14.sp,
                    maxLines = 2,
                )
                // The note appears only when bySystem is false.
                if (!hit.bySystem) {
                    Text(
                        text = "set by you",
                        color = GreenC,
                        fontSize = 8.sp,
                        lineHeight = 10.sp,
                    )
                }
            }
        }
    }
}
