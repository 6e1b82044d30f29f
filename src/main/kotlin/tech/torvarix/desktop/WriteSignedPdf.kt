/*
 * Wraps SignedPdf.write, turning the outDir path into a File; watermark and paperSize may be null.
 */
package tech.torvarix.desktop

import java.io.File

import tech.torvarix.core.Sale

internal suspend fun writeSignedPdf(f: File, sale: Sale, qr: String, outDir: String, watermark: String?, paperSize: String?) =
    SignedPdf.write(f, sale, qr, File(outDir), watermark, paperSize)
