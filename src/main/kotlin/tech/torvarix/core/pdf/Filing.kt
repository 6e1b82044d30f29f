package tech.torvarix.core.pdf

/** Where a file ends up: filed, print only, or held. */
sealed class Filing {
    /** Filed as [kind]. */
    data class File(val kind: DocKind) : Filing()

    /** Only fit to print, with the reason. */
    data class PrintOnly(val kind: DocKind, val why: String) : Filing()

    /**
     * Held for the user.
     * @param stays whether the hold persists.
     */
    data class Hold(val why: String, val stays: Boolean) : Filing()
}

/**
 * Matches wording that marks a page as not a final bill; the hyphen and space in PRO-FORMA and
 * PRE-BILL are optional, so "PROFORMA" and "PRE BILL" also match.
 */
private val NOT_FINAL =
    Regex(
        """NOT\s+YOUR\s+FINAL\s+BILL|CONSUMPTION\s+BREAKDOWN|PRO-?\s?FORMA|QUOTATION|PRE-?\s?BILL""",
        RegexOption.IGNORE_CASE,
    )

/** Canonical identifier key: upper-cased, every run of non-alphanumerics collapsed to one space. */
fun identifierKey(identifier: String): String =
    identifier.uppercase().replace(Regex("[^A-Z0-9]+"), " ").trim()

/**
 * Does the scanned page show tax (VAT or levy)? True when any tax line
 * or tax total carries a positive amount.
 */
fun hasTax(hits: List<Hit>): Boolean =
    hits.any {
        (it.role == Role.TAX_LINE || it.role == Role.TAX_TOTAL) &&
            (it.value.replace(",", "").toDoubleOrNull() ?: 0.0) > 0.0
    }

/**
 * Filing decision for one document, pure so it is unit-testable.
 *
 * A document is sent only when it has an identifier, its type has been
 * confirmed for that identifier, and, for receipts and invoices, neither
 * the page's own wording nor a missing tax contradicts that type.
 * Everything else is held or only printed, with a message saying why.
 *
 * [hasTax] defaults to true.
 */
fun filingDecision(
    identifier: String?,
    confirmed: DocKind?,
    pageText: String,
    hasTax: Boolean = true,
): Filing {
    // A blank or whitespace-only identifier counts as missing, the same as null.
    val ident = identifier?.trim().orEmpty()
    if (ident.isEmpty()) {
        return Filing.Hold(
            "No document identifier on this document. Click its title on " +
                "the page (e.g. FINAL RECEIPT) and choose Document identifier.",
            stays = true,
        )
    }
    // Without a confirmed type nothing can be filed, so this also asks for the identifier to be
    // set.
    if (confirmed == null) {
        return Filing.Hold(
            "Document type for \"$ident\" is not confirmed. Choose its " +
                "Type once in Documents; every document with this " +
                "identifier then follows it.",
            stays = true,
        )
    }
    // Only the first match is quoted in the message; when no wording matches, this is null.
    val notFinal = NOT_FINAL.find(pageText)?.value
    return when (confirmed) {
        // The page wording check runs before the tax check, so a page showing both faults is
        // reported for its wording.
        DocKind.RECEIPT, DocKind.INVOICE -> when {
            notFinal != null -> Filing.Hold(
                "\"$ident\" is confirmed as ${confirmed.label}, but this " +
                    "document says \"$notFinal\". It was NOT filed. Check " +
                    "the identifier and its type in Documents.",
                stays = false,
            )
            // Only a caller that passes false reaches this hold; with the default of true, the tax
            // check never blocks filing.
            !hasTax -> Filing.Hold(
                "\"$ident\" is confirmed as ${confirmed.label}, but no tax " +
                    "(VAT or levy) was found on this document. A final bill " +
                    "always shows its tax, so this looks like a pre-bill or " +
                    "consumption breakdown. It was NOT filed.",
                stays = false,
            )
            else -> Filing.File(confirmed)
        }
        // Credit notes are never filed from here; they are held with a
        // pointer to filing them against the original sale on the web.
        DocKind.CREDIT_NOTE -> Filing.Hold(
            "\"$ident\" is a credit note. Credit notes are not filed from " +
                "the till: they reverse a sale, so file it against the " +
                "original sale on the web (Sales \u2192 Credit note). " +
                "Nothing was sent.",
            stays = false,
        )
        // These kinds are printed but never sent, whatever the page says.
        DocKind.PROFORMA, DocKind.PRE_BILL ->
            Filing.PrintOnly(
                confirmed,
                "\"$ident\" is a ${confirmed.label.lowercase()} — printed, " +
                    "not sent to KRA.",
            )
    }
}
