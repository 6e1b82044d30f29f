package tech.torvarix.desktop

import java.awt.Graphics2D
import java.awt.geom.Rectangle2D
import java.awt.print.Book
import java.awt.print.PageFormat
import java.awt.print.Paper
import java.awt.print.Printable
import java.awt.print.PrinterJob
import java.io.File
import javax.print.PrintService
import javax.print.PrintServiceLookup
import javax.print.attribute.HashPrintRequestAttributeSet
import javax.print.attribute.standard.Copies
import javax.print.attribute.standard.Media
import javax.print.attribute.standard.MediaPrintableArea
import javax.print.attribute.standard.MediaSize
import javax.print.attribute.standard.MediaSizeName
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import tech.torvarix.core.AppHome
import tech.torvarix.core.pdf.PdfDoc
import kotlin.math.ceil

/**
 * Printing of signed PDFs onto a receipt roll: the printer choice, the
 * auto-print and copies settings, and a marker file beside each printed copy.
 */
object Printing {

    private val prefs = FilePreferences.root
        .node("tech/torvarix/inspector")

    /** Printer names, excluding the PDF pseudo-printers in [PdfPrinterInstall.FEEDS_INBOX]. */
    fun printers(): List<String> =
        PrintServiceLookup.lookupPrintServices(null, null)
            .map { it.name }
            .filterNot { it in PdfPrinterInstall.FEEDS_INBOX }
            .sorted()

    /** The OS default, if there is one and it prints paper rather than a PDF. */
    fun systemDefault(): String? =
        PrintServiceLookup.lookupDefaultPrintService()
            ?.name
            ?.takeIf { it !in PdfPrinterInstall.FEEDS_INBOX }

    /** The printer to use: the one chosen here, else the OS default. */
    fun chosen(): String? =
        prefs.get("printer", "")?.takeIf { it.isNotBlank() } ?: systemDefault()

    fun choose(name: String?) {
        // A blank or null name clears the choice, so chosen() falls back to the OS default.
        if (name.isNullOrBlank()) prefs.remove("printer") else prefs.put("printer", name)
    }

    /** Print the signed PDF when a sale is filed. On by default. */
    fun autoPrint(): Boolean {
        // The switch is set on once (remembered under "autoPrintOnceOn"); turning
        // it off after that is kept.
        if (!prefs.getBoolean("autoPrintOnceOn", false)) {
            // Setting it on once and recording that it was done means a later choice of off is
            // never overwritten by this branch.
            prefs.putBoolean("autoPrint", true)
            prefs.putBoolean("autoPrintOnceOn", true)
        }
        return prefs.getBoolean("autoPrint", true)
    }
    fun setAutoPrint(on: Boolean) = prefs.putBoolean("autoPrint", on)

    /** How many copies of the signed copy to print (1–5), sent to the printer as
     *  one job rather than printed again for each copy. */
    fun copies(): Int = prefs.getInt("printCopies", 1).coerceIn(1, 5)
    /**
     * Values are clamped on write as well as on read, so the stored count is always 1–5.
     */
    fun setCopies(n: Int) = prefs.putInt("printCopies", n.coerceIn(1, 5))

    /** When this signed copy went to paper: the last line of its marker file,
     *  which [print] appends to after each accepted print. */
    fun printedAt(pdf: File): String? =
        marker(pdf).takeIf { it.isFile }
            ?.runCatching { readLines().lastOrNull { it.isNotBlank() }?.trim() }
            ?.getOrNull()

    /** How many times this signed copy has been printed: one line per print in
     *  its marker file. Without a marker, the receipt signature in the filing
     *  record beside it is checked with [printedBefore], which counts as one. */
    private fun timesPrinted(pdf: File): Int {
        // A missing or unreadable marker counts as zero prints and falls back to the filing
        // record.
        val lines = runCatching { marker(pdf).readLines().count { it.isNotBlank() } }.getOrDefault(0)
        if (lines > 0) return lines
        val folder = pdf.parentFile ?: return 0
        // The filing record shares the signed file's base name, with " - signed.pdf" replaced by "
        // - filed.txt".
        val sig = File(folder, pdf.name.removeSuffix(" - signed.pdf") + " - filed.txt")
            .runCatching { readText() }.getOrNull()
            ?.let { Regex("Receipt signature:\\s+(\\S+)").find(it)?.groupValues?.get(1) }
            ?: return 0
        // Without a marker, a print found through the signature is counted as one print only.
        return if (printedBefore(pdf, sig)) 1 else 0
    }

    private val stamp = java.time.format.DateTimeFormatter
        .ofPattern("d MMM yyyy, HH:mm")
        .withZone(java.time.ZoneId.systemDefault())

    /** The sidecar marker: one line appended each time the file goes to paper. */
    private fun marker(pdf: File) = File(pdf.parentFile, pdf.nameWithoutExtension + " - printed.txt")

    /** Print [pdf]. Returns the printer used, or the reason it didn't print.
     *
     *  Uses [printerName] when it is an installed printer, else the OS default,
     *  never one of the PDF pseudo-printers. Fits the receipt to the roll (see
     *  [fitToRoll]) and appends a line to the marker file once the job is accepted. */
    fun print(pdf: File, printerName: String? = chosen(), copies: Int = copies()): Result<String> = runCatching {
        require(pdf.isFile) { "${pdf.name} is not on disk any more." }
        // The named printer is used only when installed and not a PDF pseudo-printer; otherwise
        // the OS default, which is also refused when it is one.
        val service = PrintServiceLookup.lookupPrintServices(null, null)
            .firstOrNull { it.name == printerName && it.name !in PdfPrinterInstall.FEEDS_INBOX }
            ?: PrintServiceLookup.lookupDefaultPrintService()?.takeIf { it.name !in PdfPrinterInstall.FEEDS_INBOX }
            ?: error(
                if (printers().isEmpty()) {
                    "This machine has no printer set up. Add one in the system settings, then choose it here."
                } else {
                    "No receipt printer chosen. Pick one in the list above (the Rhino Torvarix PDF printer is for the POS, not for signed copies)."
                },
            )

        Diagnostics.log("print: ${pdf.name} → ${service.name} x$copies")
        // A reprint gets a bar across the top of its first page saying so. It is
        // drawn into the loaded document only; the file on disk is not changed.
        val before = timesPrinted(pdf)
        Loader.loadPDF(pdf).use { doc ->
            if (before > 0) {
                // The bar goes on the first page only.
                val first = doc.getPage(0)
                val label = "DUPLICATE - REPRINT $before"
                SignedPdf.topBar(doc, first, label, Folders.paperSize().takeIf(String::isNotBlank))
            }
            val roll = roll(service)
            val (book, attrs) = fitToRoll(doc, roll, copies)
            val job = PrinterJob.getPrinterJob().apply {
                printService = service
                jobName = pdf.nameWithoutExtension
                setPageable(book)
            }
            Diagnostics.log("print: ${pdf.name} on ${roll.describe()}, ${book.numberOfPages} sheet(s)")
            // Copies are carried in the request attributes, so one job prints all of them.
            job.print(attrs)
        }
        Diagnostics.log("print: ${pdf.name} accepted by ${service.name}")
        // One line per print. The count lives here — see [timesPrinted].
        runCatching {
            marker(pdf).appendText(
                "Printed ${stamp.format(java.time.Instant.now())} on ${service.name}" +
                    (if (copies > 1) " ($copies copies)" else "") +
                    (if (before > 0) " - reprint $before" else "") + "\n",
            )
        }
        service.name
    }

    /** The paper a printer is loaded with, in points: as the printer reports it,
     *  or an 80mm roll when it reports none. */
    class Roll(val media: MediaSizeName?, val width: Float, val length: Float, val area: Rectangle2D.Float) {
        fun describe(): String {
            val size = "%.0fx%.0fmm paper, %.1fmm printable".format(width / mm, length / mm, area.width / mm)
            val mediaName = media?.let { " ($it)" } ?: " (no 80mm paper listed by the driver — custom size)"
            return size + mediaName
        }
    }

    private const val mm = PdfDoc.POINTS_PER_INCH / 25.4f

    // Roll width assumed when the driver lists no paper 76–82mm wide.
    private const val ROLL_MM = 80f

    // Side margin assumed when the driver reports no printable area.
    private const val MARGIN_MM = 4f

    /** The paper to print on: the longest size the printer lists that is 76–82mm
     *  wide and, for it, the printable area the driver reports. Without those, an
     *  80mm roll with 4mm side margins. */
    private fun roll(service: PrintService): Roll {
        // Supported values come back as an untyped array, so keep only paper sizes.
        val media = (service.getSupportedAttributeValues(Media::class.java, null, null) as? Array<*>)
            .orEmpty()
            .filterIsInstance<MediaSizeName>()
            .mapNotNull { m -> MediaSize.getMediaSizeForName(m)?.let { m to it } }
            // 76–82mm wide, and of those the longest.
            .filter { (_, s) -> s.getX(MediaSize.MM) in 76f..82f }
            .maxByOrNull { (_, s) -> s.getY(MediaSize.MM) }

        val width = (media?.second?.getX(MediaSize.MM) ?: ROLL_MM) * mm
        // When no matching size is listed, a very long length is assumed so a receipt is not split
        // across many sheets.
        val length = (media?.second?.getY(MediaSize.MM) ?: 3276f) * mm // ~3.3m when the driver lists nothing

        // The printer's own printable area for that size when it reports one;
        // otherwise symmetric margins inside the width.
        val asked = media?.first?.let { size ->
            val attrs = HashPrintRequestAttributeSet().apply { add(size) }
            (service.getSupportedAttributeValues(MediaPrintableArea::class.java, null, attrs) as? Array<*>)
                ?.filterIsInstance<MediaPrintableArea>()
                ?.firstOrNull()
        }
        val area = if (asked != null) {
            Rectangle2D.Float(
                asked.getX(MediaSize.MM) * mm,
                asked.getY(MediaSize.MM) * mm,
                asked.getWidth(MediaSize.MM) * mm,
                asked.getHeight(MediaSize.MM) * mm,
            )
        } else {
            // Fallback area: 4mm in from each side and the full length, so 80mm paper leaves 72mm
            // printable.
            Rectangle2D.Float(MARGIN_MM * mm, 0f, width - 2 * MARGIN_MM * mm, length)
        }
        return Roll(media?.first, width, length, area)
    }

    /**
     * The document as a printable job for [roll].
     *
     *  - Trailing blank is trimmed off every page first (see [trimBlankTail]).
     *  - The pages are laid end to end as one strip, scaled down (never up) so
     *    the widest page fits the printable width.
     *  - The strip is cut into as many sheets as the printable height needs.
     *
     * The copies asked for (1–5) are set on the request rather than printed as
     * separate jobs.
     */
    internal fun fitToRoll(doc: PDDocument, roll: Roll, copies: Int): Pair<Book, HashPrintRequestAttributeSet> {
        val pageCount = doc.numberOfPages

        // Trimming changes the page boxes, so it runs before they are read.
        for (i in 0 until pageCount) trimBlankTail(doc, i)

        val boxes = (0 until pageCount).map { doc.getPage(it).cropBox }
        // Pages are scaled down to fit the printable width but never enlarged; a page already
        // narrower than the area stays at 1:1.
        val scale = minOf(1f, roll.area.width / boxes.maxOf { it.width })
        // Where each page starts down the strip; the last entry is its full length.
        val tops = boxes.runningFold(0f) { y, b -> y + b.height }
        val length = tops.last()
        // Example: a strip of 1600pt scaled by 0.8 is 1280pt; with a 1000pt printable height that
        // is ceil(1.28) = 2 sheets. Always at least one sheet, even for a zero-length strip.
        val sheets = maxOf(1, ceil(length * scale / roll.area.height).toInt())

        val paper = Paper().apply {
            setSize(roll.width.toDouble(), roll.length.toDouble())
            setImageableArea(roll.area.x.toDouble(), roll.area.y.toDouble(), roll.area.width.toDouble(), roll.area.height.toDouble())
        }
        val format = PageFormat().apply { this.paper = paper; orientation = PageFormat.PORTRAIT }

        val renderer = PDFRenderer(doc)
        val printable = Printable { g, pf, i ->
            if (i >= sheets) return@Printable Printable.NO_SUCH_PAGE
            val g2 = g as Graphics2D
            // The renderer clears each page with the background colour, which is black on a printer's graphics.
            g2.background = java.awt.Color.WHITE
            g2.translate(pf.imageableX, pf.imageableY)
            // Draw only this sheet's slice of the strip.
            g2.clip(Rectangle2D.Double(0.0, 0.0, pf.imageableWidth, pf.imageableHeight))
            // Shift the strip up past the sheets printed before this one.
            g2.translate(0.0, -i * pf.imageableHeight)
            g2.scale(scale.toDouble(), scale.toDouble())
            for (p in boxes.indices) {
                // The transform is saved and restored so each page is placed from the strip origin
                // rather than from the previous page.
                val m = g2.transform
                g2.translate(0.0, tops[p].toDouble())
                renderer.renderPageToGraphics(p, g2, 1f)
                g2.transform = m
            }
            Printable.PAGE_EXISTS
        }
        val book = Book().apply { append(printable, format, sheets) }

        val attrs = HashPrintRequestAttributeSet().apply {
            // Copies are clamped again here, because callers of print may pass any number.
            add(Copies(copies.coerceIn(1, 5)))
            // The media size is requested only when the driver listed one; otherwise the driver's
            // own default applies.
            roll.media?.let(::add)
        }
        return book to attrs
    }

    /**
     * Cut the trailing blank off a page: render it in grey at 24 dpi, find the
     * lowest row with ink, and keep 12pt below it.
     */
    private fun trimBlankTail(doc: PDDocument, index: Int) {
        val p = doc.getPage(index)
        val box = p.cropBox
        val dpi = 24f
        // A page that fails to render is left as it is.
        val image = runCatching {
            PDFRenderer(doc).renderImageWithDPI(index, dpi, ImageType.GRAY)
        }.getOrNull() ?: return
        val raster = image.raster
        var lastInk = -1
        scan@ for (y in image.height - 1 downTo 0) {
            // A grey sample under 200 counts as ink; the scan stops at the first such pixel from
            // the bottom.
            for (x in 0 until image.width) if (raster.getSample(x, y, 0) < 200) { lastInk = y; break@scan }
        }
        if (lastInk < 0) return
        // Rows are counted from the top of the rendered image, so the bottom of the last inked row
        // in points is (row + 1) * 72 / dpi; at 24 dpi, row 99 gives 300pt from the top.
        val inkBottom = (lastInk + 1) * PdfDoc.POINTS_PER_INCH / dpi   // pixel rows → points
        val keepAbove = inkBottom + 12f             // a small gap below the last ink
        // If the kept height would reach the page bottom there is nothing to trim, so the page is
        // left unchanged.
        if (keepAbove >= box.height) return

        // The kept part is measured down from the top edge, so the new box keeps the upper right
        // corner and moves the lower edge up.
        val trimmed = PDRectangle(box.lowerLeftX, box.upperRightY - keepAbove, box.width, keepAbove)
        // Both boxes are set, so later reads of the crop box in fitToRoll see the trimmed height.
        p.mediaBox = trimmed
        p.cropBox = trimmed
    }

    /**
     * Print a signed PDF when [autoPrint] is on, unless this file or another
     * copy of the same sale has already gone to paper.
     *
     * Returns a line for the caption: the printer on success, or why it was not
     * printed. Null when auto-print is off, the file is missing, or this file
     * was printed before.
     */
    fun autoPrintIfWanted(signed: File?, signature: String? = null): String? {
        if (!autoPrint() || signed == null || !signed.isFile) return null
        // Any marker line for this file means it is already on paper, so nothing is printed and no
        // caption is given.
        printedAt(signed)?.let { return null }
        // A blank signature is not looked up, so it cannot match another sale.
        if (signature != null && signature.isNotBlank() && printedBefore(signed, signature)) {
            return "not printed again (sale $signature is already on paper)"
        }
        return print(signed)
            .fold(
                onSuccess = { printer ->
                    // Remember the sale, so another file for it is not printed again.
                    if (!signature.isNullOrBlank()) {
                        // The signature is recorded only after a successful print, and a write
                        // failure does not change the returned caption.
                        runCatching { autoPrintedFile().appendText(signature + "\n") }
                    }
                    "printed on $printer"
                },
                onFailure = { "could not print: ${it.message}" },
            )
    }

    /** True if this sale's signature already went to paper from another file. */
    private fun printedBefore(signed: File, signature: String): Boolean {
        // An unreadable list file counts as not printed, and the filing records are checked
        // instead.
        if (runCatching { autoPrintedFile().readLines().any { it == signature } }.getOrDefault(false)) return true
        // Otherwise look through the filing records beside the PDF: one with the
        // same receipt signature whose signed copy is another file that has a
        // printed marker.
        return signed.parentFile?.listFiles { f -> f.name.endsWith(" - filed.txt") }
            ?.any { record ->
                val text = runCatching { record.readText() }.getOrNull() ?: return@any false
                val sig = Regex("Receipt signature:\\s+(\\S+)").find(text)?.groupValues?.get(1)
                val copy = Regex("Signed copy: (.+)").find(text)?.groupValues?.get(1)?.trim()
                // The record must name a different signed copy; this file's own marker was already
                // checked by the caller.
                sig == signature && copy != null && copy != signed.name &&
                    printedAt(File(signed.parentFile, copy)) != null
            } ?: false
    }

    /** The signatures of sales already auto-printed, one per line. */
    private fun autoPrintedFile(): File =
        AppHome.file("auto-printed.txt").also { it.parentFile.mkdirs() }
}
