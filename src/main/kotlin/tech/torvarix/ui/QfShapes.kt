/*
 * Holds the shared rounded-corner shapes, from small to pill. QfTheme maps some of them into
 * Material shape slots.
 */
package tech.torvarix.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** Corner radii. */
object QfShapes {
    val small = RoundedCornerShape(6.dp)
    /**
     * QfTheme uses this 8 dp shape for both the extraSmall and small Material slots.
     */
    val control = RoundedCornerShape(8.dp)
    val card = RoundedCornerShape(12.dp)
    val large = RoundedCornerShape(16.dp)
    val pill = RoundedCornerShape(50)        // 50 percent: fully rounded ends
}
