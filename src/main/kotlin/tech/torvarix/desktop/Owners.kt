package tech.torvarix.desktop

import java.io.File
import java.util.concurrent.ConcurrentHashMap

import tech.torvarix.core.pdf.inspect
import tech.torvarix.core.pdf.issuerFingerprint

/**
 * Classifies a PDF by the **seller's KRA PIN**, taken from the document's [issuerFingerprint]
 * rather than from its file name.
 *
 * Results are cached by `path + size + mtime`, so each PDF is parsed at most once per change.
 * An empty string in the cache marks a file without a readable seller PIN.
 */
object Owners {
    private data class Key(val path: String, val size: Long, val modified: Long)

    private val cache = ConcurrentHashMap<Key, String>()

    /** The seller's KRA PIN for [f], or null when the PDF can't be read or carries no seller PIN. */
    fun sellerPin(f: File): String? {
        if (!f.isFile) return null
        /**
         * A change in size or modification time yields a new key, so an edited file is parsed
         * afresh; old entries are never removed.
         */
        val key = Key(f.absolutePath, f.length(), f.lastModified())
        /**
         * A cached empty string means "no seller PIN" and maps back to null without parsing the
         * PDF again.
         */
        cache[key]?.let { return it.ifEmpty { null } }
        val pin = runCatching {
            val insp = inspect(f)
            issuerFingerprint(insp.grid, insp.extraction.hits).first
        }.getOrNull().orEmpty().trim().uppercase()
        cache[key] = pin
        return pin.ifEmpty { null }
    }

    /**
     * The seller's KRA PIN for a **processed** file. Uses the original PDF next to it
     * (" - signed.pdf" replaced by ".pdf") when that exists, else the processed file itself.
     */
    fun sellerPinOfProcessed(f: File): String? {
        // The match is case-insensitive and anchored at the end, so only a trailing " -
        // signed.pdf" is rewritten.
        val original = File(f.parentFile, f.name.replace(Regex(" - signed\\.pdf$", RegexOption.IGNORE_CASE), ".pdf"))
        return sellerPin(if (original.isFile) original else f)
    }
}
