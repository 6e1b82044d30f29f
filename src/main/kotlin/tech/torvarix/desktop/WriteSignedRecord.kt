package tech.torvarix.desktop

import java.io.File
import tech.torvarix.core.Org
import tech.torvarix.core.Sale

/**
 * Writes the signed record for the sale beside [file], naming the
 * owner (or [businessName] when there is none). Best-effort: any failure
 * is swallowed.
 */
internal suspend fun writeSignedRecord(
    file: File,
    sale: Sale,
    qr: String,
    owner: Org?,
    businessName: String,
    written: Result<File>,
) {
    // The Result from runCatching is discarded, so a failure here never reaches the caller and the
    // sale still counts as done.
    runCatching {
        // When writing the signed copy failed earlier, getOrNull passes null here instead of a file.
        SignedPdf.writeRecord(
            file,
            sale,
            qr,
            owner?.name ?: businessName,
            written.getOrNull(),
        )
    }
}
