package tech.torvarix.desktop

import java.awt.Color
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState
import org.apache.pdfbox.util.Matrix
import tech.torvarix.core.Sale
import tech.torvarix.core.pdf.PdfDoc

/**
 * The signed copy of a filed receipt and its filing record.
 *
 * The signed copy is the original with the sale's QR code and KRA details
 * added below the last page. Everything added is laid out for the paper it
 * will be printed on (the sizes of the paper picker), and drawn larger on a
 * page that is wider than that paper, since printing scales the page down.
 */
object SignedPdf {

    /**
     * This converts millimetres to points at 25.4 mm per inch.
     */
    private const val MM = PdfDoc.POINTS_PER_INCH / 25.4f
    private val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)
    private val bold = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)

    /** Paper width in points, for the sizes the paper picker offers. */
    private fun paperWidth(paperSize: String?): Float? = when (paperSize) {
        "Thermal 58mm" -> 58 * MM
        "Thermal 80mm" -> 80 * MM
        "A5" -> PDRectangle.A5.width
        "A4" -> PDRectangle.A4.width
        "Letter" -> PDRectangle.LETTER.width
        else -> null
    }

    /** Page points per paper point: above 1 when the page is wider than the paper. */
    private fun scaleFor(page: PDPage, paperSize: String?): Float =
        paperWidth(paperSize)?.let { maxOf(1f, page.cropBox.width / it) } ?: 1f

    /** Grow [page] by [h] points at the top or the bottom; returns the new box. */
    private fun grow(page: PDPage, h: Float, top: Boolean): PDRectangle {
        val b = page.cropBox
        // Growing downward moves only the lower edge, so existing content keeps its coordinates.
        val r = if (top) PDRectangle(b.lowerLeftX, b.lowerLeftY, b.width, b.height + h)
            else PDRectangle(b.lowerLeftX, b.lowerLeftY - h, b.width, b.height + h)
        // Both boxes are set together, so the added strip lies inside the visible area.
        page.mediaBox = r
        page.cropBox = r
        return r
    }

    /** Write `<stem> - signed.pdf` in [outDir]: the original with the sale's QR and details. */
    fun write(original: File, signed: Sale, qr: String, outDir: File, watermark: String?, paperSize: String?): File {
        val target = File(outDir, original.nameWithoutExtension + " - signed.pdf")
        Loader.loadPDF(original).use { doc ->
            val page = doc.getPage(doc.numberOfPages - 1)
            // For example, an A4 page (595 pt) on A5 paper (420 pt) gives k ≈ 1.42. A page no
            // wider than the paper gives 1.
            val k = scaleFor(page, paperSize)
            val width = page.cropBox.width / k          // the block's width in paper points
            val size = 7.5f
            // Lines wrap to the block width less 4 mm each side. A missing signature, or blank
            // internal data or qr, drops that line.
            val lines = listOfNotNull(
                signed.receiptSignature?.let { "Receipt signature: $it" },
                "Invoice number: ${signed.invoiceNumber ?: signed.traderInvoiceNumber}",
                signed.internalData?.takeIf { it.isNotBlank() }?.let { "Internal data: $it" },
                qr.takeIf { it.isNotBlank() },
            ).flatMap { wrap(it, width - 8 * MM, size) }
            // The QR is at most half the block width and never above 36 mm.
            val qrSide = if (qr.isBlank()) 0f else minOf(width * 0.5f, 36 * MM)
            // The height is 4 mm + QR + 3 mm + 1.3 × size per line + 4 mm. For example, 4 lines at
            // 7.5 add 39 points.
            val block = 4 * MM + qrSide + 3 * MM + lines.size * size * 1.3f + 4 * MM
            // The block is measured in paper points, so the page grows by block × k.
            val box = grow(page, block * k, top = false)

            // resetContext isolates the original content's graphics state from this drawing.
            PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true).use { cs ->
                // Work in paper points from the top left corner of the added block.
                cs.transform(Matrix.getTranslateInstance(box.lowerLeftX, box.lowerLeftY + block * k))
                // Scaling comes after translating, so the offsets below are paper points from the
                // block's top left, enlarged by k.
                cs.transform(Matrix.getScaleInstance(k, k))
                cs.setStrokingColor(Color.GRAY)
                cs.setLineWidth(0.5f)
                cs.moveTo(4 * MM, -2 * MM); cs.lineTo(width - 4 * MM, -2 * MM); cs.stroke()
                var y = -4 * MM
                if (qrSide > 0) {
                    val img = LosslessFactory.createFromImage(doc, qrImage(qr))
                    // drawImage takes the lower-left corner, hence y - qrSide.
                    cs.drawImage(img, (width - qrSide) / 2, y - qrSide, qrSide, qrSide)
                    y -= qrSide + 3 * MM
                }
                cs.setNonStrokingColor(Color.BLACK)
                for (line in lines) {
                    // Stepping down first puts the first baseline a full line below the QR or
                    // rule.
                    y -= size * 1.3f
                    cs.beginText()
                    cs.setFont(font, size)
                    cs.newLineAtOffset(4 * MM, y + size * 0.3f)
                    cs.showText(line)
                    cs.endText()
                }
            }
            // The watermark is drawn after the block on every page, so it lies over everything.
            if (watermark != null) for (p in doc.pages) mark(doc, p, watermark)
            doc.save(target)
        }
        return target
    }

    /** A large faint word across the page, e.g. TEST on a test business's copies. */
    private fun mark(doc: PDDocument, page: PDPage, word: String) {
        val b = page.cropBox
        // For example, TEST on a 600-point page gives 600 / 4 × 1.2 = 180. Words shorter than 2
        // are sized as 2.
        val size = minOf(b.width, b.height) / maxOf(2, word.length) * 1.2f
        PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true).use { cs ->
            cs.setGraphicsStateParameters(PDExtendedGraphicsState().apply { nonStrokingAlphaConstant = 0.25f })
            cs.setNonStrokingColor(Color.RED)
            cs.beginText()
            cs.setFont(bold, size)
            // Font widths are in thousandths of the size.
            val w = bold.getStringWidth(word) / 1000 * size
            val m = Matrix.getRotateInstance(Math.toRadians(45.0), b.lowerLeftX + b.width / 2, b.lowerLeftY + b.height / 2)
            // Shifting by half the width and a third of the size centres the rotated word on the
            // page centre.
            m.translate(-w / 2, -size / 3)
            cs.setTextMatrix(m)
            cs.showText(word)
            cs.endText()
        }
    }

    /** Cut [text] into lines no wider than [width] at [size] points, by words, and long words by characters. */
    private fun wrap(text: String, width: Float, size: Float): List<String> {
        fun w(s: String) = font.getStringWidth(s) / 1000 * size
        val out = mutableListOf<String>()
        var line = ""
        for (word in text.split(' ')) {
            var rest = if (line.isEmpty()) word else "$line $word"
            if (w(rest) <= width) { line = rest; continue }
            // The current line is full, so it is emitted and the word starts a new line.
            if (line.isNotEmpty()) { out += line; rest = word }
            // An over-wide word is cut into the longest fitting prefixes, each at least one
            // character, so the loop always advances.
            while (w(rest) > width && rest.length > 1) {
                var n = rest.length
                while (n > 1 && w(rest.take(n)) > width) n--
                out += rest.take(n)
                rest = rest.drop(n)
            }
            line = rest
        }
        // Empty text yields an empty list.
        if (line.isNotEmpty()) out += line
        return out
    }

    /**
     * Write `<stem> - filed.txt` beside [original]: the sale's facts, with the
     * `Receipt signature:` and `Signed copy:` lines that Printing reads to tell
     * whether a sale is already on paper.
     */
    fun writeRecord(original: File, signed: Sale, qr: String, businessName: String, signedCopy: File?): File {
        // The record goes beside the original, not in outDir, and an existing one is overwritten.
        val record = File(original.parentFile, original.nameWithoutExtension + " - filed.txt")
        record.writeText(
            listOfNotNull(
                "Business: $businessName",
                "Sale: ${signed.id}",
                "Invoice number: ${signed.invoiceNumber ?: signed.traderInvoiceNumber}",
                "Total: ${signed.totalAmount}",
                "Receipt signature: ${signed.receiptSignature.orEmpty()}",
                signed.internalData?.let { "Internal data: $it" },
                "Link: $qr",
                signedCopy?.let { "Signed copy: ${it.name}" },
                "Filed: ${java.time.Instant.now()}",
            ).joinToString("\n", postfix = "\n"),
        )
        return record
    }

    /**
     * Put a black bar with [label] (e.g. "DUPLICATE - REPRINT 1") across the top
     * of [page]. The page grows upwards to hold it, so nothing printed is covered.
     */
    fun topBar(doc: PDDocument, page: PDPage, label: String, paperSize: String?) {
        val k = scaleFor(page, paperSize)
        // The bar is 9 mm on paper, which is 9 × MM × k page points.
        val h = 9 * MM * k
        val box = grow(page, h, top = true)
        // The text is 5 mm on paper, shrunk so the label fits 90% of the width.
        val size = minOf(5 * MM * k, box.width * 0.9f / (bold.getStringWidth(label) / 1000))
        PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true).use { cs ->
            cs.setNonStrokingColor(Color.BLACK)
            // The bar covers exactly the strip just added.
            cs.addRect(box.lowerLeftX, box.upperRightY - h, box.width, h)
            cs.fill()
            cs.setNonStrokingColor(Color.WHITE)
            cs.beginText()
            cs.setFont(bold, size)
            val w = bold.getStringWidth(label) / 1000 * size
            // The baseline sits 0.35 × size below the bar's middle, so the text sits near its
            // vertical centre.
            cs.newLineAtOffset(box.lowerLeftX + (box.width - w) / 2, box.upperRightY - h / 2 - size * 0.35f)
            cs.showText(label)
            cs.endText()
        }
    }
}
