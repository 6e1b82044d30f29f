/*
 * Reads PDFs made by receiptPdf through inspect and checks what extraction finds: role hits, item
 * lines and the arithmetic checks. It then follows a recipe from start to end. recipeFrom captures
 * the approved mapping of one receipt, RecipeStore saves and loads it under the issuer key, and
 * applyRecipe maps a later receipt from the same issuer. filingDecision is then checked case by
 * case for each way it files, holds or only prints a document.
 */
package tech.torvarix.core.pdf

import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.Test
import tech.torvarix.receiptPdf

class PdfReadTest {
    private val dir = Files.createTempDirectory("pdfread").toFile()

    /**
     * Returns the value of the first hit with the given role, or null when extraction found none.
     */
    private fun value(e: Extraction, role: Role) = e.hits.firstOrNull { it.role == role }?.value

    @Test
    fun aReceiptIsReadDetectedAndVerified() {
        val doc = inspect(receiptPdf(dir.resolve("r1.pdf")))
        val e = doc.extraction
        assertEquals("P051234567A", value(e, Role.SELLER_PIN))
        assertEquals("FINAL RECEIPT", value(e, Role.DOC_IDENT))
        assertEquals("1160.00", value(e, Role.GRAND_TOTAL))
        assertEquals("160.00", value(e, Role.TAX_LINE))
        assertEquals("Demo Traders Ltd Moi Avenue, Nairobi", value(e, Role.SELLER_ADDRESS))
        assertEquals(listOf("Widget", "Gadget"), e.lines.map { it.name })
        // The first line, Widget, reads 2 × 150.00 = 300.00.
        assertEquals(listOf("2", "150.00", "300.00"), e.lines[0].let { listOf(it.qty, it.rate, it.amount) })
        assertTrue(e.checks.isNotEmpty() && e.checks.all { it.holds }, e.checks.toString())
        assertTrue(hasTax(e.hits))
        // The lines re-read from the form's own rules are the same as the fixed geometry's.
        assertEquals(e.lines, linesFrom(doc.grid, e.hits, emptyList()))
    }

    @Test
    fun figuresThatDoNotTieOutFailTheirChecks() {
        // 1,100.00 does not match the default lines, and 1,200.00 is not 1,100.00 less any
        // discount. So exactly these two checks fail, in this order.
        val e = inspect(receiptPdf(dir.resolve("bad.pdf"), total = "1,100.00", grandTotal = "1,200.00")).extraction
        val failed = e.checks.filterNot { it.holds }.map { it.name }
        assertEquals(
            listOf("Item lines add up to the printed Total", "Total minus discounts equals the Grand Total"),
            failed,
        )
    }

    @Test
    fun anApprovedRecipeIsStoredAndReplayedOnTheNextReceiptOfTheIssuer() {
        val first = inspect(receiptPdf(dir.resolve("a.pdf")))
        // The fingerprint pairs the seller PIN with the software line of the page. issuerKey joins
        // the two with a double dash and turns spaces into dashes.
        val (pin, software) = issuerFingerprint(first.grid, first.extraction.hits)
        assertEquals("P051234567A--Powered-by-TillSoft-v2", issuerKey(pin, software))
        val recipe = recipeFrom(
            first.grid, first.extraction.hits, first.extraction.lines, first.pageWidth, "me", "2026-12-01T10:00:00Z",
            "a.pdf", true, docTypes = mapOf(identifierKey("FINAL RECEIPT") to DocKind.RECEIPT.name),
        )
        val store = RecipeStore(dir.resolve("recipes"))
        store.save(recipe)
        val loaded = assertNotNull(store.load(issuerKey(pin, software)))
        assertEquals(recipe, loaded)
        // kindFor matches loosely: a doubled space, lower case and trailing punctuation still find
        // the entry saved for FINAL RECEIPT.
        assertEquals(DocKind.RECEIPT, loaded.kindFor("final  receipt!"))

        // The second receipt has one line and different totals, so the mapped values must come
        // from the recipe's positions and not from the first receipt's figures.
        val next = inspect(receiptPdf(dir.resolve("b.pdf"), lines = listOf(Triple("Widget", "3", "100.00")),
            total = "300.00", grandTotal = "300.00"))
        val mapped = applyRecipe(loaded, next.grid, next.extraction, next.pageWidth)
        assertEquals("300.00", value(mapped, Role.GRAND_TOTAL))
        assertEquals(listOf("Widget"), mapped.lines.map { it.name })
        assertFalse(mapped.hits.first { it.role == Role.GRAND_TOTAL }.bySystem, "a recipe's hit is not the system's")
        val ident = value(mapped, Role.DOC_IDENT)
        // With the kind taken from the recipe, no blocking text and tax present, the decision
        // files the document as RECEIPT.
        assertEquals(DocKind.RECEIPT, (filingDecision(ident, loaded.kindFor(ident), "", hasTax(mapped.hits)) as Filing.File).kind)
    }

    @Test
    fun theFilingDecisionHoldsWhatItCannotFile() {
        // A blank identifier and an unknown kind both give a hold whose stays is true. A hold with
        // stays false carries a written reason, such as the printed NOT YOUR FINAL BILL.
        val noIdent = assertIs<Filing.Hold>(filingDecision(" ", DocKind.RECEIPT, ""))
        assertTrue(noIdent.stays, "a missing identifier waits for a person")
        assertTrue(assertIs<Filing.Hold>(filingDecision("FINAL RECEIPT", null, "")).stays)
        val preBill = assertIs<Filing.Hold>(filingDecision("FINAL RECEIPT", DocKind.RECEIPT, "this is NOT YOUR FINAL BILL"))
        assertFalse(preBill.stays)
        assertTrue("NOT YOUR FINAL BILL" in preBill.why)
        // An invoice without tax is held, and the reason says so.
        assertTrue("no tax" in assertIs<Filing.Hold>(filingDecision("INVOICE", DocKind.INVOICE, "", hasTax = false)).why)
        assertFalse(assertIs<Filing.Hold>(filingDecision("CREDIT NOTE", DocKind.CREDIT_NOTE, "")).stays)
        assertEquals(DocKind.PROFORMA, assertIs<Filing.PrintOnly>(filingDecision("PROFORMA", DocKind.PROFORMA, "")).kind)
        // Text with no blocking phrase, such as PAID, leaves the invoice to be filed.
        assertIs<Filing.File>(filingDecision("INVOICE", DocKind.INVOICE, "PAID"))
    }
}
