/*
 * Keeps the root folder, till mode and paper size in one node of the file-backed preferences and
 * derives the in, out and failed folders and the log file from them. Each folder comes from the
 * root when one is set, else from older per-folder keys. Calling root() can save a default root,
 * so reading a folder may write settings.
 */
package tech.torvarix.desktop

import java.io.File
import java.util.prefs.Preferences
import tech.torvarix.core.AppHome

object Folders {

    private val prefs: Preferences = FilePreferences.root.node("tech/torvarix/inspector")

    private const val ROOT_KEY = "rootFolder"

    private const val MODE_KEY = "tillMode"

    private const val PAPER_SIZE_KEY = "paperSize"

    private const val LEGACY_IN = "watchFolder"
    private const val LEGACY_OUT = "outFolder"
    private const val LEGACY_FAILED = "failedFolder"

    const val LOG_NAME = "rhino.logs"

    fun refresh() {
        runCatching { prefs.sync() }
    }

    fun root(): File? {
        prefs.get(ROOT_KEY, "").takeIf { it.isNotBlank() }?.let { return File(it) }
        // A default root is made only when none of the three legacy keys is set; otherwise null
        // lets callers fall back to those keys.
        return if (legacy(LEGACY_IN) == null && legacy(LEGACY_OUT) == null && legacy(LEGACY_FAILED) == null) {
            // Running as a service under the system profile: no default folder.
            if (System.getProperty("user.home").orEmpty().contains("systemprofile", ignoreCase = true)) {
                null
            } else {
                File(System.getProperty("user.home"), "Rhino Torvarix").also(::setRoot)
            }
        } else null
    }

    /**
     * A missing or unknown stored name falls back to TRAINING instead of throwing.
     */
    fun mode(): TillMode =
        runCatching { TillMode.valueOf(prefs.get(MODE_KEY, TillMode.TRAINING.name)) }
            .getOrDefault(TillMode.TRAINING)

    fun setMode(m: TillMode) = prefs.put(MODE_KEY, m.name)

    fun paperSize(): String = prefs.get(PAPER_SIZE_KEY, "")

    fun setPaperSize(size: String) = prefs.put(PAPER_SIZE_KEY, size)

    fun setRoot(dir: File) {
        prefs.put(ROOT_KEY, dir.absolutePath)
        listOf("in", "out", "failed").forEach { name ->
            runCatching { File(dir, name).mkdirs() }
        }
    }

    private fun legacy(key: String): File? = prefs.get(key, "").takeIf { it.isNotBlank() }?.let(::File)

    private fun under(name: String): File? = root()?.resolve(name)?.apply { runCatching { mkdirs() } }

    fun inbox(): File? = under("in") ?: legacy(LEGACY_IN)

    fun out(): File? = under("out") ?: legacy(LEGACY_OUT)

    /**
     * With no root and no legacy failed key, a failed subfolder of the legacy inbox is used and
     * created on demand.
     */
    fun failed(): File? =
        under("failed")
            ?: legacy(LEGACY_FAILED)
            ?: legacy(LEGACY_IN)?.resolve("failed")?.apply { runCatching { mkdirs() } }

    /**
     * Without a root the log goes to the application home.
     */
    fun log(): File = root()?.let { File(it, LOG_NAME) } ?: AppHome.file(LOG_NAME)
}
