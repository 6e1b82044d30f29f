package tech.torvarix.core.pdf

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File

import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.pdfbox.text.TextPosition

/**
 * PDF access via Apache PDFBox: page sizes, rendering and words with positions.
 *
 * Operates per-page; coordinates in PDF points, top-left origin.
 */
class PdfDoc private constructor(private val doc: PDDocument, val file: File) : AutoCloseable {

  val pageCount: Int get() = doc.numberOfPages

  /** Page size in PDF points (width, height). */
  fun pageSize(page: Int): Pair<Float, Float> {
    val b = doc.getPage(page).mediaBox
    return b.width to b.height
  }

  /** Render [page] to an image at [dpi]. */
  fun render(page: Int, dpi: Float): BufferedImage = PDFRenderer(doc).renderImageWithDPI(page, dpi)

  /**
   * Render the whole document to one image, pages stacked vertically. [dpi] is lowered when needed
   * so the total height stays within [maxHeightPx].
   */
  fun renderAll(dpi: Float, maxHeightPx: Int = 12_000): BufferedImage {
    val totalPt = (0 until pageCount).sumOf { pageSize(it).second.toDouble() }.toFloat()
    // Scale so the stacked height fits: 72 * 12000 / 1584 pt is about 545 dpi, so a requested 600
    // drops to 545. Zero total height gives infinity, leaving dpi unchanged.
    val effective = minOf(dpi, maxHeightPx * POINTS_PER_INCH / totalPt)
    val parts = (0 until pageCount).map { render(it, effective) }
    // Pages can differ in width; narrower ones stay left-aligned on the white fill.
    val width = parts.maxOf { it.width }
    val height = parts.sumOf { it.height }
    val out = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val g = out.createGraphics()
    // Fill first so gaps beside narrower pages render white, not black.
    g.color = Color.WHITE
    g.fillRect(0, 0, out.width, out.height)
    var y = 0
    for (part in parts) {
      g.drawImage(part, 0, y, null)
      y += part.height
    }
    g.dispose()
    return out
  }

  /**
   * Words on [page] with PDF-point bboxes (top-left origin). Strips per grouped run so the bbox is
   * the union of its glyphs. Whitespace breaks runs but isn't emitted.
   */
  fun words(page: Int): List<Word> {
    val out = ArrayList<Word>()
    val stripper = object : PDFTextStripper() {
      override fun writeString(text: String, positions: List<TextPosition>) {
        val sb = StringBuilder()
        // Bounds reset per run; open tracks whether x0 and y0 were set by the first glyph.
        var x0 = 0f; var x1 = 0f; var y0 = 0f; var y1 = 0f
        var open = false
        fun flush() {
          if (open && sb.isNotEmpty()) out.add(Word(sb.toString(), x0, x1, y0, y1))
          sb.setLength(0); open = false
        }
        for (p in positions) {
          val u = p.unicode
          // Null or blank glyphs end the current word and are dropped.
          if (u.isNullOrBlank()) { flush(); continue }
          // yDirAdj is the baseline, so the top is baseline minus glyph height.
          if (!open) { x0 = p.xDirAdj; y0 = p.yDirAdj - p.heightDir; open = true }
          x1 = p.xDirAdj + p.widthDirAdj
          y1 = p.yDirAdj
          sb.append(u)
        }
        flush()
      }
    }
    // Sorted output keeps words in reading order for row grouping.
    stripper.sortByPosition = true
    // PDFBox pages are 1-based here while page is 0-based.
    stripper.startPage = page + 1
    stripper.endPage = page + 1
    stripper.getText(doc) // drives the overridden writeString
    return out
  }

  override fun close() = doc.close()

  companion object {
    /** Open a PDF from [file]. */
    fun open(file: File): PdfDoc = PdfDoc(Loader.loadPDF(file), file)
    const val POINTS_PER_INCH: Float = 72f // PDF points per inch
  }
}

/**
 * Inspect a whole PDF in one pass: page dims (points), words with positions, and the resolved label
 * [Grid].
 */
fun inspect(file: File): Inspected = PdfDoc.open(file).use { d ->
  // Pages stacked vertically in one coordinate space (y offset by the page heights above), as in
  // renderAll. width is the max width over pages; offset ends as the total document height.
  var offset = 0f
  var width = 0f
  val words = ArrayList<Word>()
  for (p in 0 until d.pageCount) {
    val (w, h) = d.pageSize(p)
    width = maxOf(width, w)
    // Shift each page's words down by the heights above so y is document-wide.
    d.words(p).forEach { words.add(it.copy(y0 = it.y0 + offset, y1 = it.y1 + offset)) }
    offset += h
  }
  val grid = Grid(words)
  // offset now equals the summed page heights.
  Inspected(file, 0, width, offset, words, grid, detect(grid))
}
