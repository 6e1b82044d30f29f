/*
 * Finds labelled facts on a receipt given as rows of positioned words. detect tests each row
 * against anchor patterns and fixed regexes and records Hits for totals, contacts, tax lines,
 * payments and document fields. It also reads item lines under the header row, derives the seller
 * address from the rows above the first seller identifier, and finally runs verify. readLines
 * splits each row's words at one x position; linesFrom reruns it with geometry taken from hits.
 * verify compares printed totals with computed sums using Money.
 */
package tech.torvarix.core.pdf

import tech.torvarix.core.Money

/**
 * Each anchor is tested against trimmed row text, and detect records the first or last number
 * right of the name column depending on takeLast; the discount and tax patterns are not tied to
 * row start, so they can match mid-row.
 */
val DEFAULT_ANCHORS = listOf(
    Anchor(Role.LINES_TOTAL, Regex("^total\\s*:", RegexOption.IGNORE_CASE)),
    Anchor(Role.DISCOUNT, Regex("discount\\s*:", RegexOption.IGNORE_CASE)),
    Anchor(Role.SUBTOTAL, Regex("^sub\\s*total|^amt\\.?\\s*without\\s*tax|^amount\\s*without\\s*tax", RegexOption.IGNORE_CASE)),
    Anchor(Role.TAX_TOTAL, Regex("taxes?\\s*&|other charges", RegexOption.IGNORE_CASE)),
    Anchor(Role.GRAND_TOTAL, Regex("^grand\\s*total\\s*:", RegexOption.IGNORE_CASE)),
)

// Generic KRA receipt rules for the facts every receipt shares.
private val PIN = Regex("\\b([A-Z]\\d{9}[A-Z])\\b")
/**
 * The number must start with a digit followed by at least six digits, spaces, brackets or dashes,
 * so short figures are not taken as phones.
 */
private val PHONE_ROW = Regex(
    "(?:Phone|Tel|Mobile|Cell)\\.?\\s*(?:No)?\\.?\\s*:?\\s*(\\+?[\\d][\\d\\s()\\-]{6,})",
    RegexOption.IGNORE_CASE,
)
private val EMAIL = Regex("[\\w.+-]+@[\\w-]+\\.[\\w.-]+")
/**
 * Matches a short label and a percent figure at row start, e.g. "VAT 16%" captures "VAT 16%",
 * leaving the amount to come from numRight.
 */
private val TAX_ROW = Regex("^([A-Za-z.& ]{2,20}?\\s*[\\d.]+\\s*%)")
/**
 * Matched against the row with spaces removed, so "M-Pesa : 1,200.00" is read as "M-Pesa:1,200.00"
 * and group 2 is "1,200.00".
 */
private val PAY_ROW = Regex("^(M-?Pesa|Cash|Card|Visa|Mastercard|Bank)\\s*:?\\s*([\\d,.]+)", RegexOption.IGNORE_CASE)
private val DATE_ROW = Regex("Date\\s*:\\s*(\\S+(\\s+[\\d:]+)?)", RegexOption.IGNORE_CASE)
private val DOCNO_ROW = Regex("(?:Document|Invoice|Receipt|Memo)\\s*(?:No|Number)\\.?\\s*:?\\s*(\\S+)", RegexOption.IGNORE_CASE)
private val BUYER_NAME_ROW = Regex("(?:walk\\s*-?\\s*in|customer|buyer|client)\\s*name\\s*:\\s*(.*)$", RegexOption.IGNORE_CASE)
private val CUSTOMER_LABEL = Regex("walk\\s*-?\\s*in|customer|buyer|client|bill\\s+to|sold\\s+to", RegexOption.IGNORE_CASE)
/**
 * The pattern must fill the whole trimmed row, so a title inside a sentence does not count.
 */
private val DOCTYPE_ROW = Regex("^((?:FINAL |TAX |SALES |CASH )?(?:RECEIPT|INVOICE|CREDIT NOTE|DEBIT NOTE)|PRO-?FORMA( INVOICE)?|CONSUMPTION BREAKDOWN|PRE-?BILL|QUOTATION)\\s*$", RegexOption.IGNORE_CASE)
private val TOTAL_ROW = Regex("^total\\s*:", RegexOption.IGNORE_CASE)

fun detect(grid: Grid, anchors: List<Anchor> = DEFAULT_ANCHORS): Extraction {
    val hits = mutableListOf<Hit>()

    // Structure: the column span comes from the header row's words.
    val header = grid.rows.firstOrNull { r ->
        r.words.firstOrNull()?.text.equals("Item", ignoreCase = true) &&
            r.text.contains("Qty", ignoreCase = true)
    }
    // Gives the left x of the first header word equal to name, or null if the header lacks it.
    fun columnX(h: Row, name: String) = h.words.firstOrNull { it.text.equals(name, ignoreCase = true) }?.x0
    // Columns exist only when Qty, Rate and Amt or Amount are all found; otherwise the ITEM_TABLE
    // hit is still recorded but no lines are read.
    val cols = header?.let {
        val qty = columnX(it, "Qty"); val rate = columnX(it, "Rate")
        val amt = columnX(it, "Amt") ?: columnX(it, "Amount")
        // The name column ends 8pt left of the "Qty" label.
        if (qty != null && rate != null && amt != null) Columns(qty - 8f, qty, rate, amt) else null
    }
    if (header != null)
        hits += Hit(Role.ITEM_TABLE, header.index, "Item / Qty / Rate / Amt", "", header.words, true)
    // With Int.MAX_VALUE as the end, readLines stops at the first row matching TOTAL_ROW.
    val lines = if (header != null && cols != null)
        readLines(grid, header.index, cols.nameEnd, Int.MAX_VALUE)
    else emptyList()

    // With known columns, only words starting at or right of the name column count, so digits
    // inside item names are ignored.
    val numRight: (Row) -> List<String> = { r ->
        r.words.filter { cols == null || it.x0 >= cols.nameEnd }.mapNotNull { it.text.asNumber() }
    }

    // Territory: a contact fact belongs to the buyer when its row carries a
    // customer label or sits below the first header row; with no header row,
    // a fact repeating one the seller already has is the buyer's.
    val headerEnd = listOf(
        header?.index,
        grid.rows.firstOrNull { DOCNO_ROW.containsMatchIn(it.text) }?.index,
        grid.rows.firstOrNull { DATE_ROW.containsMatchIn(it.text) }?.index,
        grid.rows.firstOrNull { DOCTYPE_ROW.containsMatchIn(it.text.trim()) }?.index,
    ).filterNotNull().minOrNull()
    // headerEnd is the smallest of those row indexes; e.g. document number on row 4 and date on
    // row 5 give 4, so a phone on row 6 is the buyer's and one on row 2 or 4 the seller's. Without
    // such rows, the first fact found is the seller's and later ones the buyer's.
    fun isBuyer(r: Row, sellerRole: Role): Boolean = when {
        CUSTOMER_LABEL.containsMatchIn(r.text) -> true
        headerEnd != null -> r.index > headerEnd // rows past the header belong to the buyer
        else -> hits.any { it.role == sellerRole }
    }

    // Every rule runs on every row, so one row can yield several hits; hits arrive in row order,
    // so the first hit of a role is the topmost.
    for (r in grid.rows) {
        for (a in anchors) {
            // Several anchors may fire on one row and repeated anchor roles are not deduplicated;
            // verify reads the first of each, except DISCOUNT, which it sums.
            if (a.pattern.containsMatchIn(r.text.trim())) {
                val vals = numRight(r)
                if (vals.isNotEmpty())
                    hits += Hit(a.role, r.index, r.words.first().text,
                        if (a.takeLast) vals.last() else vals.first(), r.words, true)
            }
        }
        PHONE_ROW.find(r.text)?.let {
            val role = if (isBuyer(r, Role.SELLER_PHONE)) Role.BUYER_PHONE else Role.SELLER_PHONE
            // Only the first seller and first buyer phone are kept.
            if (hits.none { h -> h.role == role })
                hits += Hit(role, r.index, "Phone", it.groupValues[1].trim(), r.words, true)
        }
        EMAIL.find(r.text)?.let {
            val role = if (isBuyer(r, Role.SELLER_EMAIL)) Role.BUYER_EMAIL else Role.SELLER_EMAIL
            if (hits.none { h -> h.role == role })
                hits += Hit(role, r.index, "Email", it.value, r.words, true)
        }
        PIN.find(r.text)?.let {
            val role = if (isBuyer(r, Role.SELLER_PIN)) Role.BUYER_PIN else Role.SELLER_PIN
            if (hits.none { h -> h.role == role })
                hits += Hit(role, r.index, "PIN", it.groupValues[1], r.words, true)
        }
        BUYER_NAME_ROW.find(r.text)?.let {
            val name = it.groupValues[1].trim()
            // Empty names and bracketed placeholders are skipped.
            if (name.isNotEmpty() && !name.startsWith("["))
                if (hits.none { h -> h.role == Role.BUYER_NAME })
                    hits += Hit(Role.BUYER_NAME, r.index, "Customer name", name, r.words, true)
        }
        TAX_ROW.find(r.text.trim())?.let {
            val vals = numRight(r)
            // Rows mentioning Grand Total are not tax parts even when they carry a percent figure.
            if (vals.isNotEmpty() && !r.text.contains("Grand Total", ignoreCase = true))
                hits += Hit(Role.TAX_LINE, r.index, it.groupValues[1].trim(), vals.first(), r.words, true)
        }
        // Payment rows are not deduplicated; each matching row adds to the payment sum.
        val pay = PAY_ROW.find(r.text.trim().replace(" ", ""))
        if (pay != null)
            hits += Hit(Role.PAYMENT, r.index, pay.groupValues[1], pay.groupValues[2].replace(",", ""), r.words, true)
        DATE_ROW.find(r.text)?.let {
            if (hits.none { h -> h.role == Role.DOC_DATE })
                hits += Hit(Role.DOC_DATE, r.index, "Date", it.groupValues[1].trim(), r.words, true)
        }
        DOCNO_ROW.find(r.text)?.let {
            if (hits.none { h -> h.role == Role.DOC_NUMBER })
                hits += Hit(Role.DOC_NUMBER, r.index, "Document No", it.groupValues[1], r.words, true)
        }
        DOCTYPE_ROW.find(r.text.trim())?.let {
            if (hits.none { h -> h.role == Role.DOC_IDENT })
                hits += Hit(Role.DOC_IDENT, r.index, "Identifier", it.groupValues[1], r.words, true)
        }
    }

    // The seller address is the non-blank block above the first row holding
    // a seller phone, a seller PIN or the document identifier.
    val firstIdent = hits.filter { it.role in setOf(Role.SELLER_PHONE, Role.SELLER_PIN, Role.DOC_IDENT) }
        .minOfOrNull { it.rowIndex }
    // A first identifier on row 0 leaves no rows above it. E.g. seller PIN on row 3: the non-blank
    // rows among the first three are joined with spaces and a trailing comma is dropped.
    if (firstIdent != null && firstIdent > 0 && hits.none { it.role == Role.SELLER_ADDRESS }) {
        val block = grid.rows.take(firstIdent).filter { it.text.isNotBlank() }
        if (block.isNotEmpty())
            hits += Hit(Role.SELLER_ADDRESS, block.first().index, "Address",
                block.joinToString(" ") { it.text.asText().trim() }.trim().trimEnd(','),
                block.flatMap { it.words }, true)
    }

    // Checks are computed here from the hits and lines just found.
    return Extraction(hits, lines, verify(hits, lines), header, cols)
}

/** Item lines between the header row and the Total row, on a known geometry. */
fun readLines(grid: Grid, headerRow: Int, nameEnd: Float, endRow: Int): List<ItemLine> {
    // A row with three or more numbers right of nameEnd starts a new line; a row with no numbers
    // but name words continues the previous line's name; other rows are skipped.
    val out = mutableListOf<ItemLine>()
    // Rows are dropped by position, so this relies on row positions matching row indexes.
    for (r in grid.rows.drop(headerRow + 1)) {
        // A finite endRow stops after that row; only the open-ended case looks for the Total row.
        if (r.index > endRow || (endRow == Int.MAX_VALUE && TOTAL_ROW.containsMatchIn(r.text))) break
        val nameWords = r.words.filter { it.x0 < nameEnd }
        val nums = r.words.filter { it.x0 >= nameEnd }.mapNotNull { it.text.asNumber() }
        when {
            // The first three numbers are taken as quantity, rate and amount in that order; extra
            // numbers are ignored.
            nums.size >= 3 -> out += ItemLine(r.index,
                nameWords.joinToString(" ") { it.text.asText() }, nums[0], nums[1], nums[2], r.words)
            // E.g. "Chicken" with numbers, then "wings" alone, yields one line named "Chicken
            // wings" holding both rows' words.
            nums.isEmpty() && nameWords.isNotEmpty() && out.isNotEmpty() -> {   // wrapped name tail
                val prev = out.removeAt(out.lastIndex)
                out += prev.copy(name = prev.name + " " + nameWords.joinToString(" ") { it.text.asText() },
                    words = prev.words + r.words)
            }
        }
    }
    return out
}

/** Re-describe the lines from the form's rules instead of the fixed geometry. */
fun linesFrom(grid: Grid, hits: List<Hit>, fallback: List<ItemLine>): List<ItemLine> {
    // Without an anchored ITEM_TABLE hit the given lines are returned unchanged.
    val header = hits.firstOrNull { it.role == Role.ITEM_TABLE && it.anchored } ?: return fallback
    // The name column ends 8pt left of the anchored Qty column's leftmost word, else of the
    // header's Qty word; with neither the fallback is used.
    val nameEnd = hits.firstOrNull { it.role == Role.COL_QTY && it.anchored }
        ?.words?.minOf { it.x0 }?.minus(8f)
        ?: header.words.firstOrNull { it.text.equals("Qty", ignoreCase = true) }?.x0?.minus(8f)
        ?: return fallback
    // A TABLE_END hit bounds the table by row index; without one the Total row does.
    val endRow = hits.firstOrNull { it.role == Role.TABLE_END }?.rowIndex ?: Int.MAX_VALUE
    return readLines(grid, header.rowIndex, nameEnd, endRow)
}

/** Every printed tie-out the extracted facts can check. */
fun verify(hits: List<Hit>, lines: List<ItemLine>): List<Check> {
    // Returns the value of the topmost hit for a role, or null.
    fun one(role: Role) = hits.firstOrNull { it.role == role }?.value
    // Unparseable amounts count as zero.
    fun sum(vs: List<String>): Long = vs.fold(0L) { acc, v -> acc + (runCatching { Money.parse(v) }.getOrNull() ?: 0L) }
    fun show(v: Long) = Money.format(v)
    val out = mutableListOf<Check>()

    // Line checks run only when item lines were read.
    if (lines.isNotEmpty()) {
        val linesSum = sum(lines.map { it.amount })
        one(Role.LINES_TOTAL)?.let {
            val stated = runCatching { Money.parse(it) }.getOrNull()
            if (stated != null) out += Check("Item lines add up to the printed Total", show(stated), show(linesSum), stated == linesSum)
        }
        // A line is bad when any field fails to parse or Money.multiply's text differs from the
        // formatted amount; e.g. 2 x 150.00 passes only if it formats the same as 300.00.
        val bad = lines.count { l ->
            val q = runCatching { Money.parse(l.qty) }.getOrNull()
            val r = runCatching { Money.parse(l.rate) }.getOrNull()
            val a = runCatching { Money.parse(l.amount) }.getOrNull()
            !(q != null && r != null && a != null && Money.multiply(l.qty, l.rate) == show(a))
        }
        // Expected is all lines, actual is the count that tie out, e.g. "5 of 5" against "4 of 5".
        out += Check("Quantity x rate equals the line amount", "${lines.size} of ${lines.size}", "${lines.size - bad} of ${lines.size}", bad == 0)
    }

    // The tax tie-out needs both tax parts and a parseable printed tax total.
    val taxParts = hits.filter { it.role == Role.TAX_LINE }.map { it.value }
    if (taxParts.isNotEmpty()) {
        one(Role.TAX_TOTAL)?.let {
            val stated = runCatching { Money.parse(it) }.getOrNull()
            if (stated != null)
                out += Check("Tax parts add up to the printed tax total", show(stated), show(sum(taxParts)), stated == sum(taxParts))
        }
    }

    // Payments are compared with the Grand Total only when both exist.
    val payments = hits.filter { it.role == Role.PAYMENT }.map { it.value }
    if (payments.isNotEmpty()) {
        one(Role.GRAND_TOTAL)?.let {
            val stated = runCatching { Money.parse(it) }.getOrNull()
            if (stated != null)
                out += Check("Payments add up to the Grand Total", show(stated), show(sum(payments)), stated == sum(payments))
        }
    }

    // An unparseable Total or Grand Total skips this check. E.g. Total 1,000.00, discounts 100.00,
    // Grand Total 900.00 passes.
    val linesTotal = one(Role.LINES_TOTAL)?.let { runCatching { Money.parse(it) }.getOrNull() }
    val grand = one(Role.GRAND_TOTAL)?.let { runCatching { Money.parse(it) }.getOrNull() }
    if (linesTotal != null && grand != null) {
        val d = sum(hits.filter { it.role == Role.DISCOUNT }.map { it.value })
        out += Check("Total minus discounts equals the Grand Total", show(grand), show(linesTotal - d), grand == linesTotal - d)
    }
    return out
}
