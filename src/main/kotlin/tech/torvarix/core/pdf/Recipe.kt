package tech.torvarix.core.pdf

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A per-vendor parsing recipe: where to find the fields and line items, plus who approved it, when,
 * from which source file, and whether its checks passed.
 */
@Serializable
data class Recipe(
    val issuer: String,
    @SerialName("seller_pin") val sellerPin: String = "",
    @SerialName("software_line") val softwareLine: String = "",
    val fields: List<FieldRule> = emptyList(),
    val table: TableRule? = null,
    @SerialName("approved_by") val approvedBy: String = "",
    @SerialName("approved_at") val approvedAt: String = "",
    @SerialName("source_file") val sourceFile: String = "",
    @SerialName("checks_passed") val checksPassed: Boolean = false,
    @SerialName("filing_parts") val filingParts: List<String> = emptyList(),
    // Output-label key → DocKind name.
    @SerialName("doc_types") val docTypes: Map<String, String> = emptyMap(),
) {
    /** DocKind assigned to an output label, or null when the label is null or blank. */
    fun kindFor(identifier: String?): DocKind? {
        // Null, empty and whitespace-only labels all return null here before any map lookup.
        val label = identifier?.takeIf { it.isNotBlank() } ?: return null
        // The raw label is never looked up directly; docTypes keys must be stored in the same
        // identifierKey form, or lookups miss. A missing key passes null to DocKind.of.
        return DocKind.of(docTypes[identifierKey(label)])
    }
}

/**
 * Learned extraction recipes keyed by the issuer's PIN and software credit.
 * This file contains no table of known issuers.
 */

private val REPEATABLE = setOf(Role.TAX_LINE, Role.DISCOUNT, Role.PAYMENT)
private val MONEY_IN_TEXT = Regex("-?[\\d,]+(\\.\\d+)?")

/** The issuer's own fingerprint: PIN in the header block + software credit. */
public fun issuerFingerprint(grid: Grid, hits: List<Hit>): Pair<String, String> {
    val pin = hits.firstOrNull { it.role == Role.SELLER_PIN }?.value.orEmpty()
    val software = grid.rows.map { it.text.trim() }
        .firstOrNull { it.contains("Powered by", true) || it.contains("Software", true) }
        .orEmpty()
    return pin to software
}

/** The row's label: its words up to the first word holding a digit. */
public fun rowLabel(row: Row): String {
    val label = buildString {
        for (w in row.words) {
            if (w.text.any { it.isDigit() }) {
                // keep a digit-bearing label PREFIX only; drop the number cluster
                val prefix = w.text.takeWhile { !it.isDigit() }
                // A digit-bearing first word such as "VAT16%" keeps "VAT" as its label; a prefix
                // shorter than two characters yields no label.
                if (isEmpty() && prefix.length >= 2) append(prefix)
                break
            }
            if (isNotEmpty()) append(' ')
            append(w.text)
        }
    }
    return label.trim()
}

/** The issuer key, or null when there is no PIN. */
public fun issuerKeyOrNull(pin: String, software: String): String? {
    // Without a PIN there is no key, so a recipe cannot be tied to an issuer.
    if (pin.isBlank()) return null
    // Runs of non-alphanumerics collapse to one hyphen and the result is capped at 40 characters,
    // so "Powered by X, v2" becomes "Powered-by-X-v2".
    val soft = software.replace(Regex("[^A-Za-z0-9]+"), "-").trim('-').take(40)
    // A double hyphen separates the PIN from the credit, which itself never contains two hyphens
    // in a row.
    return if (soft.isBlank()) pin else "$pin--$soft"
}

public fun issuerKey(pin: String, software: String): String = issuerKeyOrNull(pin, software).orEmpty()

/** Build a recipe from a document the human has been through and approved. */
public fun recipeFrom(
    grid: Grid, hits: List<Hit>, lines: List<ItemLine>, pageWidth: Float,
    approvedBy: String, approvedAt: String, sourceFile: String, checksPassed: Boolean,
    filingParts: List<String> = emptyList(),
    docTypes: Map<String, String> = emptyMap(),
): Recipe {
    val (pin, software) = issuerFingerprint(grid, hits)
    val fields = hits.filter { it.role.kind != Role.Kind.TABLE && it.role != Role.DOC_TYPE }.mapNotNull { h ->
        if (!h.anchored) return@mapNotNull FieldRule(h.role.name, "", typed = h.value)
        val row = grid.rows.getOrNull(h.rowIndex) ?: return@mapNotNull null
        val label = rowLabel(row)
        val readsByPattern = h.bySystem && (h.role.kind == Role.Kind.PARTY || h.role.kind == Role.Kind.DOC)
        if (readsByPattern || label.length < 2) return@mapNotNull null // reads by pattern — a recipe adds nothing
        val nums = row.words.mapNotNull { it.text.asNumber() }
        // takeLast is set when the row holds fewer than two numbers or the accepted value is the
        // last one; otherwise the first number is read back.
        FieldRule(h.role.name, label, takeLast = nums.size < 2 || nums.last() == h.value)
    }
    val tbl = hits.firstOrNull { it.role == Role.ITEM_TABLE && it.anchored }?.let {
        val qty = hits.firstOrNull { h -> h.role == Role.COL_QTY && h.anchored }
        val x = qty?.words?.minOf { w -> w.x0 }
            ?: it.words.firstOrNull { w -> w.text.equals("Qty", true) }?.x0
        // The boundary is stored as a fraction of page width so a recipe still applies when the
        // next document's page is a different size.
        x?.let { boundary -> TableRule(it.words.firstOrNull()?.text.orEmpty(), boundary / pageWidth) }
    }
    return Recipe(issuerKey(pin, software), pin, software, fields, tbl, approvedBy, approvedAt, sourceFile, checksPassed,
        filingParts, docTypes)
}

/** Re-apply a recipe to another document of the same issuer; items via the documented column path. */
public fun applyRecipe(recipe: Recipe, grid: Grid, detected: Extraction, pageWidth: Float): Extraction {
    val out = detected.hits.toMutableList()
    for (f in recipe.fields) {
        // A DOC_TYPE rule with no typed value is replayed as DOC_IDENT, reading the whole anchored
        // row; a typed DOC_TYPE rule is skipped.
        val role = if (f.role == "DOC_TYPE" && f.typed == null) Role.DOC_IDENT
            else if (f.role == "DOC_TYPE") continue
            else Role.entries.firstOrNull { it.name == f.role } ?: continue
        // Typed rules write their value directly instead of anchoring on a printed label.
        val typed = f.typed
        if (typed != null) {
            // A typed value replaces every detected hit of that role, including repeatable ones.
            out.removeAll { it.role == role }
            out += Hit(role, 0, role.label, typed, emptyList(), bySystem = false)
            continue
        }
        val row = grid.rows.firstOrNull { it.text.trim().startsWith(f.anchor, ignoreCase = true) } ?: continue
        val nums = row.words.mapNotNull { it.text.asNumber() }
        val rest = row.text.removePrefix(f.anchor).trim().trim(',', ';', ':').trim()
        val value = when {
            role == Role.DOC_IDENT -> row.text.trim()
            role.kind == Role.Kind.MONEY || role.kind == Role.Kind.TAX ->
                if (nums.isNotEmpty()) (if (f.takeLast) nums.last() else nums.first())
                else MONEY_IN_TEXT.find(rest)?.value?.replace(",", "") ?: rest
            else -> rest
        }
        if (value.isNotBlank()) {
            // leg rows collect; scalar fields replace wholesale
            if (role in REPEATABLE) out.removeAll { it.role == role && it.rowIndex == row.index }
            else out.removeAll { it.role == role }
            out += Hit(role, row.index, f.anchor, value, row.words, bySystem = false)
        }
    }
    val lines = (recipe.table?.let { t ->
        val hdr = grid.rows.firstOrNull { it.words.firstOrNull()?.text.equals(t.header, true) } ?: return@let null
        // The recipe stores the boundary as a fraction of page width, so it scales to this page;
        // the 8-point margin keeps a quantity that starts slightly left of the recorded edge out
        // of the name column.
        readLines(grid, hdr.index, t.nameEndsAt * pageWidth - 8f, Int.MAX_VALUE)
    } ?: detected.lines)
    // Verification is run again over the merged hits and lines, so the verdict reflects what the
    // recipe changed.
    return detected.copy(hits = out, lines = lines, checks = verify(out, lines))
}
