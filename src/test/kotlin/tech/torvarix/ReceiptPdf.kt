package tech.torvarix

import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts

/**
 * Writes a till receipt PDF like the ones the program reads: seller block, identifier, an Item/Qty/Rate/Amt
 * table, Total, VAT, Grand Total, payment and the software credit. Each cell is placed at its column's x.
 */
fun receiptPdf(
    file: File,
    pin: String = "P051234567A",
    identifier: String = "FINAL RECEIPT",
    lines: List<Triple<String, String, String>> = listOf(Triple("Widget", "2", "150.00"), Triple("Gadget", "1", "860.00")),
    total: String = "1,160.00",
    grandTotal: String = "1,160.00",
): File {
    // A standard Type 1 font needs no embedded file, but showText fails on characters its encoding
    // lacks.
    val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)
    PDDocument().use { doc ->
        val page = PDPage(PDRectangle(300f, 500f))
        doc.addPage(page)
        PDPageContentStream(doc, page).use { cs ->
            var y = 480f
            fun row(vararg cells: Pair<Float, String>) {
                for ((x, text) in cells) {
                    // Each cell opens its own text block, so the offset is from the page origin,
                    // not from the previous cell.
                    cs.beginText(); cs.setFont(font, 9f); cs.newLineAtOffset(x, y); cs.showText(text); cs.endText()
                }
                y -= 16f
            }
            row(10f to "Demo Traders Ltd")
            row(10f to "Moi Avenue, Nairobi")
            row(10f to "PIN: $pin")
            row(10f to "Phone: 0712 345678")
            row(10f to identifier)
            row(10f to "Receipt No: R-1001")
            row(10f to "Date: 2026-12-01 10:15")
            row(10f to "Item", 140f to "Qty", 180f to "Rate", 240f to "Amt")
            for ((name, qty, rate) in lines) {
                val amount = tech.torvarix.core.Money.multiply(qty, rate).let { it.substring(0, it.length - 2) }
                row(10f to name, 140f to qty, 180f to rate, 240f to amount)
            }
            row(10f to "Total:", 240f to total)
            // VAT is fixed at 160.00 whatever the lines or totals are.
            row(10f to "VAT 16%", 240f to "160.00")
            row(10f to "Grand Total:", 240f to grandTotal)
            row(10f to "Cash:", 240f to grandTotal)
            row(10f to "Powered by TillSoft v2")
        }
        doc.save(file)
    }
    return file
}
