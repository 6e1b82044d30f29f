/*
 * Builds the draw callback for the page canvas, painting in layers: background grid, line bands,
 * value underlines, wires from hits to their cards, the drag target highlight and the hover
 * outline. Word boxes are in page units and are multiplied by k to get canvas pixels. The cards
 * sit to the right of the page, starting at pageW + cardGap. The dragging and dragTo states are
 * read on each draw, so the pointer position that DragToUpdate writes shows up in the wire. Later
 * layers paint over earlier ones.
 */
package tech.torvarix.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import tech.torvarix.core.pdf.Hit
import tech.torvarix.core.pdf.Inspected
import tech.torvarix.core.pdf.Role
import tech.torvarix.core.pdf.Word

/** Draws the page canvas: grid, line bands, value underlines, wires and drag feedback. */
internal fun CanvasPainter(
    k: Float, pageW: Float, cardGap: Float, cardW: Float, contentH: Float,
    doc: Doc, placed: List<Pair<Hit, Float>>, cardH: Float,
    hovered: Word?, dragging: MutableState<Hit?>,
    dragTo: MutableState<Offset?>, ins: Inspected,
): (DrawScope) -> Unit = { canvas: DrawScope ->
        // Faint background grid, only when its step is large enough.
        val grid = 18f * k
        if (grid > 4f) {
            // The grid also spans the card column, not just the page. At k = 1 the step is 18; at
            // k = 0.2 it is 3.6, which is not above 4, so no grid is drawn.
            val w = pageW + cardGap + cardW
            val col = Color(0xFFB9D3E6)
            var x = 0f
            while (x <= w) {
                canvas.drawLine(col.copy(alpha = .55f), Offset(x, 0f), Offset(x, contentH), strokeWidth = .7f)
                x += grid
            }
            var y = 0f
            while (y <= contentH) {
                canvas.drawLine(col.copy(alpha = .55f), Offset(0f, y), Offset(w, y), strokeWidth = .7f)
                y += grid
            }
        }

        // A faint band behind each line, in the table colour.
        doc.lines.forEach { l ->
            val x0 = l.words.minOf { it.x0 } * k
            // The band is the union of every word box on the line, so each line needs at least one
            // word for minOf and maxOf to return.
            val x1 = l.words.maxOf { it.x1 } * k
            val y0 = l.words.minOf { it.y0 } * k
            val y1 = l.words.maxOf { it.y1 } * k
            // The padding is 2 px on each side horizontally and 1 px vertically, so a word
            // spanning 10 to 50 gives a band 44 px wide starting at 8.
            canvas.drawRect(
                RoleColour[Role.Kind.TABLE]!!.copy(alpha = .07f),
                Offset(x0 - 2, y0 - 1), Size(x1 - x0 + 4, y1 - y0 + 2),
            )
        }

        // Underline every value, in the role's colour.
        doc.hits.forEach { h ->
            val c = RoleColour[h.role.kind] ?: Unclaimed
            // Each word gets its own segment 1 px below its bottom edge, so the gaps between words
            // stay open.
            h.words.forEach { w ->
                canvas.drawLine(
                    c.copy(alpha = .85f),
                    Offset(w.x0 * k, w.y1 * k + 1f), Offset(w.x1 * k, w.y1 * k + 1f),
                    strokeWidth = 1.4f,
                )
            }
        }

        // Wires from each placed hit to its card. A hovered hit is drawn in
        // ink and thicker; a dragged one is dashed and follows the pointer.
        run {
            // ty is the card's top edge, and the wire ends at the card's vertical centre on its
            // left edge.
            placed.forEach { (h, ty) ->
                val a = h.words.last()
                // The wire starts at the right edge of the hit's last word, halfway down it.
                val x = a.x1 * k; val y = (a.y0 + a.y1) / 2f * k
                val tx = pageW + cardGap; val ty2 = ty + cardH / 2
                // Words are compared by identity, so only the same Word instance counts as
                // hovered.
                val on = hovered != null && h.words.any { it === hovered }
                val base = RoleColour[h.role.kind] ?: Unclaimed
                val col = if (on) InkC else base
                val dragged = dragging.value === h
                // A dragged wire starts at the pointer, or at its anchor until a pointer position
                // exists.
                val sx = if (dragged) dragTo.value?.x ?: x else x
                val sy = if (dragged) dragTo.value?.y ?: y else y
                // Both control points sit 55% of the horizontal span in from each end, so the wire
                // leaves and enters horizontally. With sx = 100 and tx = 300, bend is 110 and the
                // control points are at x = 210 and x = 190.
                val bend = (tx - sx) * .55f
                val wire = Path().apply {
                    moveTo(sx, sy)
                    cubicTo(sx + bend, sy, tx - bend, ty2, tx, ty2)
                }
                canvas.drawPath(
                    wire, col,
                    style = when {
                        // The dash pattern is 6 px drawn and 5 px gap.
                        dragged -> Stroke(1.9f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 5f)))
                        on -> Stroke(1.9f)
                        else -> Stroke(1f)
                    },
                )
                val r = when {
                    dragged -> 6f
                    on -> 5.2f
                    else -> 4.2f
                }
                // The white fill goes down first so it covers the wire under the knob, then the
                // ring and a solid centre of radius r - 2.4.
                canvas.drawCircle(Color.White, r, Offset(sx, sy))
                canvas.drawCircle(col, r, Offset(sx, sy), style = Stroke(1.6f))
                canvas.drawCircle(col, r - 2.4f, Offset(sx, sy))
            }
        }

        // While dragging, highlight the word under the pointer.
        if (dragging.value != null) {
            // The pointer is divided by k to get back to page units before the lookup.
            dragTo.value?.let { p ->
                ins.grid.wordAt(p.x / k, p.y / k)?.let { w ->
                    canvas.drawRect(
                        InkC.copy(alpha = .12f),
                        Offset(w.x0 * k - 2, w.y0 * k - 2),
                        Size((w.x1 - w.x0) * k + 4, (w.y1 - w.y0) * k + 4),
                    )
                    canvas.box(w, k, InkC, 1.8f)
                }
            }
        }
        hovered?.let { canvas.box(it, k, InkC, 2f) }
    }

/** Outlines [w] on the canvas, 2 px outside its box at scale [k]. */
internal fun DrawScope.box(w: Word, k: Float, colour: Color, width: Float) =
    drawRect(colour, Offset(w.x0 * k - 2, w.y0 * k - 2), Size((w.x1 - w.x0) * k + 4, (w.y1 - w.y0) * k + 4), style = Stroke(width))
