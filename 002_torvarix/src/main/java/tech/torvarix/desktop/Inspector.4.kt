package tech.torvarix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* ---- palette ---- */
private val InkC = Color(0xFF0F1B26)
private val GreenC = Color(0xFF31B77B)

/**
 * onPointerEvent is an experimental Compose UI API, hence the opt-in.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun CollapsedRail(label: String, toRight: Boolean, onExpand: () -> Unit) {
    // Hover state is local to this rail and is driven only by pointer Enter/Exit, so it can stay
    // true if the pointer leaves without an Exit event.
    var hovered by remember { mutableStateOf(false) }
    // Fixed at 30.dp wide, so labels are stacked per character instead of laid out horizontally.
    Column(
        Modifier
            .width(30.dp)
            .fillMaxHeight()
            .background(if (hovered) Color(0xFFE4EFE9) else Color(0xFFF2F5F1))
            .onPointerEvent(PointerEventType.Enter) { hovered = true }
            .onPointerEvent(PointerEventType.Exit) { hovered = false }
            .clickable(onClick = onExpand),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(10.dp))
        // a small chevron showing the direction the panel opens to
        Surface(shape = RoundedCornerShape(4.dp), color = GreenC) {
            Box(Modifier.size(22.dp, 20.dp), contentAlignment = Alignment.Center) {
                Text(
                    if (toRight) "»" else "«", color = Color.White, fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // An empty label leaves only the chevron; a long one is not clipped or scrolled here.
        Spacer(Modifier.height(9.dp))
        // the label, written vertically one character per line, reading downward
        label.forEach { ch ->
            Text(
                ch.toString(), color = InkC.copy(alpha = 0.55f),
                fontSize = 9.sp, fontFamily = FontFamily.Monospace, lineHeight = 11.sp
            )
        }
    }
}
