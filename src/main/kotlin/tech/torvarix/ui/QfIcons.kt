/*
 * Builds a fixed set of 24×24 outline icons for Compose from SVG path strings. Each public
 * property calls icon on first access, and icon turns every string it gets into one stroked path.
 * The circle helper writes round shapes as path strings, so they can be passed alongside
 * hand-written paths.
 */
package tech.torvarix.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** Icon set expressed as 24×24 stroke vectors. */
object QfIcons {
    /**
     * The viewport matches the default size, so one path unit is one dp at default size. Only a
     * stroke is set, with no fill, so closed shapes such as Folder draw as outlines.
     */
    private fun icon(name: String, vararg paths: String): ImageVector = ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        // Each string becomes its own path, added in argument order, so later strings draw over
        // earlier ones.
        paths.forEach { d ->
            addPath(
                pathData = addPathNodes(d),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.8f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }.build()

    /**
     * Draws a full circle as two half-circle arcs from the left edge. For example, circle(12f,
     * 12f, 9f) gives "M3.0 12.0a9.0 9.0 0 1 0 18.0 0a9.0 9.0 0 1 0 -18.0 0", which runs to the
     * right edge and back.
     */
    private fun circle(cx: Float, cy: Float, r: Float) =
        "M${cx - r} ${cy}a$r $r 0 1 0 ${2 * r} 0a$r $r 0 1 0 ${-2 * r} 0"

    /**
     * The lazy delegate builds the vector once and then returns that same instance on every later
     * access.
     */
    val NewSale: ImageVector by lazy { icon("NewSale", "M3 4h2l2.4 11.2a1.5 1.5 0 0 0 1.5 1.3h8.7a1.5 1.5 0 0 0 1.5-1.2L21 8H6.2", circle(9.5f, 20f, 1.2f), circle(17f, 20f, 1.2f)) }
    val Sales: ImageVector by lazy { icon("Sales", "M6 3h12v18l-3-2-3 2-3-2-3 2V3Z", "M9 8h6M9 12h6M9 16h3") }
    val Documents: ImageVector by lazy { icon("Documents", "M14 3H7a2 2 0 0 0-2 2v14a2 2 0 0 0 2 2h10a2 2 0 0 0 2-2V8l-5-5Z", "M14 3v5h5M9 13h6M9 17h4") }
    val Processed: ImageVector by lazy { icon("Processed", circle(12f, 12f, 9f), "M8 12.5l2.8 2.8 5.7-5.8") }
    val Printer: ImageVector by lazy { icon("Printer", "M6 9V3h12v6", "M6 18H4a2 2 0 0 1-2-2v-5a2 2 0 0 1 2-2h16a2 2 0 0 1 2 2v5a2 2 0 0 1-2 2h-2", "M6 14h12v7H6Z") }
    val Queue: ImageVector by lazy { icon("Queue", circle(12f, 12f, 9f), "M12 7v5l3 2") }
    val Plus: ImageVector by lazy { icon("Plus", "M12 5v14M5 12h14") }
    val SignOut: ImageVector by lazy { icon("SignOut", "M9 21H5a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2h4", "M16 17l5-5-5-5M21 12H9") }
    val Back: ImageVector by lazy { icon("Back", "M19 12H5M12 19l-7-7 7-7") }
    val Refresh: ImageVector by lazy { icon("Refresh", "M21 12a9 9 0 1 1-3-6.7L21 8", "M21 3v5h-5") }
    val Folder: ImageVector by lazy { icon("Folder", "M3 7a2 2 0 0 1 2-2h4l2 2h8a2 2 0 0 1 2 2v8a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2Z") }
    val ChevronDown: ImageVector by lazy { icon("ChevronDown", "M6 9l6 6 6-6") }
    val Business: ImageVector by lazy { icon("Business", "M4 21V5a2 2 0 0 1 2-2h8a2 2 0 0 1 2 2v16", "M16 9h2a2 2 0 0 1 2 2v10M2 21h20M8 7h4M8 11h4M8 15h4") }
    val Verify: ImageVector by lazy { icon("Verify", "M12 3L5 6v5c0 4.5 3 8.3 7 10 4-1.7 7-5.5 7-10V6l-7-3Z", "M9 12l2 2 4-4") }
    val Upload: ImageVector by lazy { icon("Upload", "M12 15V3M7 8l5-5 5 5", "M4 17v2a2 2 0 0 0 2 2h12a2 2 0 0 0 2-2v-2") }
    val Check: ImageVector by lazy { icon("Check", "M5 12.5l4.5 4.5L19 7.5") }
    val Eye: ImageVector by lazy { icon("Eye", "M2 12s3.5-7 10-7 10 7 10 7-3.5 7-10 7S2 12 2 12Z", circle(12f, 12f, 3f)) }
    /**
     * The first path is a straight line from (3,3) to (21,21). It is drawn before the eye-outline
     * pieces.
     */
    val EyeOff: ImageVector by lazy { icon("EyeOff", "M3 3l18 18", "M10.6 5.1A10.4 10.4 0 0 1 12 5c6.5 0 10 7 10 7a17 17 0 0 1-3.2 4.1", "M6.6 6.6C3.9 8.3 2 12 2 12s3.5 7 10 7c1.8 0 3.4-.5 4.8-1.3", "M9.9 9.9a3 3 0 0 0 4.2 4.2") }
}
