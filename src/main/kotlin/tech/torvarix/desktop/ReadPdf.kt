package tech.torvarix.desktop

/**
 * Reads the inspected file into memory.
 */
internal suspend fun readPdf(d: Doc): Result<ByteArray> = runCatching {
    // The whole file is held in memory, and an I/O error becomes a failed Result.
    d.inspected.file.readBytes()
}
