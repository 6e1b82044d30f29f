package tech.torvarix.desktop

import java.io.File
import tech.torvarix.core.Sale

/**
 * Hands the written record to the printer if printing is wanted.
 * Best-effort: a failure yields null.
 */
internal suspend fun printRecord(written: Result<File>, sale: Sale): String? =
    runCatching {
        // A failed write reaches the printer as null, and any exception from printing also comes
        // back as null.
        Printing.autoPrintIfWanted(written.getOrNull(), sale.receiptSignature)
    }.getOrNull()
