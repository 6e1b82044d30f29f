package tech.torvarix.desktop

import java.io.RandomAccessFile
import java.util.prefs.Preferences

import tech.torvarix.core.TorvarixApi

/**
 * Uploads the local diagnostics log ([Diagnostics.logFile]) to the server, one chunk of at
 * most [MAX_CHUNK] bytes per call. Only the part not yet uploaded is sent; the next call
 * ships the next chunk.
 *
 * The upload offset and the log path it belongs to are persisted per kind in
 * [FilePreferences], so they survive an app restart.
 */
object LogShipper {

    private val prefs: Preferences = FilePreferences.root.node("tech/torvarix/inspector")
    /** Upper bound on the number of log bytes sent in one request. */
    private const val MAX_CHUNK = 200_000

    /**
     * Keys are per kind, so each kind keeps its own independent upload position.
     */
    private fun offsetKey(kind: String) = "logShipped.$kind.offset"
    private fun pathKey(kind: String) = "logShipped.$kind.path"

    /**
     * One best-effort tick: upload the next chunk of the log and advance the offset on
     * success. Never throws; a failure leaves the offset unchanged and is written as one
     * WARN line to the local diagnostics log.
     */
    suspend fun shipOnce(api: TorvarixApi, deviceId: String, kind: String) {
        runCatching {
            shipOnceOrThrow(api, deviceId, kind)
        }.onFailure { e ->
            Diagnostics.log("log upload ($kind) failed: ${e::class.java.simpleName}: ${e.message}", "WARN")
        }
    }

    private suspend fun shipOnceOrThrow(api: TorvarixApi, deviceId: String, kind: String) {
        val file = Diagnostics.logFile
        if (!file.isFile) return
        val path = file.absolutePath
        val size = file.length()
        var offset = prefs.getLong(offsetKey(kind), 0L)
        // The stored offset belongs to a different log file, or the file shrank
        // → start again from the beginning.
        if (prefs.get(pathKey(kind), "") != path || offset > size) offset = 0L
        // Recording the path here lets a fresh file of the same name restart at zero only when the
        // path really changed.
        if (size <= offset) {
            prefs.put(pathKey(kind), path)
            return // nothing new
        }
        // The chunk is capped at MAX_CHUNK, so the toInt() cannot overflow; e.g. offset 50,000 of
        // a 600,000-byte file sends bytes 50,000 to 249,999.
        val chunkLen = minOf((size - offset), MAX_CHUNK.toLong()).toInt()
        val text = RandomAccessFile(file, "r").use { raf ->
            raf.seek(offset)
            val buf = ByteArray(chunkLen)
            raf.readFully(buf)
            // A cut at the chunk end can split a multi-byte UTF-8 character; its bytes decode to
            // replacement characters on both sides.
            buf.toString(Charsets.UTF_8)
        }
        // A whitespace-only chunk is skipped without a request, but the offset still advances so
        // it is not read again.
        if (text.isBlank()) {
            prefs.putLong(offsetKey(kind), offset + chunkLen)
            prefs.put(pathKey(kind), path)
            return
        }
        api.uploadDeviceLog(deviceId, kind, text)
        // Only reached when the upload succeeded; a failure throws above and leaves the
        // offset where it was.
        prefs.putLong(offsetKey(kind), offset + chunkLen)
        prefs.put(pathKey(kind), path)
    }
}
