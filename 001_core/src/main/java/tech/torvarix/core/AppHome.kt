package tech.torvarix.core

import java.io.File

/**
 * Where QF Tax keeps its own files.
 *
 * Windows: %ProgramData%\QF Tax, falling back to C:\ProgramData when the variable is unset or blank.
 * macOS/Linux: ~/.qftax
 * The `torvarix.home` system property overrides both.
 */
object AppHome {
    /**
     * A missing os.name counts as not Windows, so the home-folder path is used.
     */
    private val windows = (System.getProperty("os.name") ?: "").startsWith("Windows", ignoreCase = true)

    val dir: File by lazy {
        val d = System.getProperty("torvarix.home")?.let(::File) ?: when {
            windows -> File(System.getenv("ProgramData").orEmpty().ifBlank { "C:\\ProgramData" }, "QF Tax")
            else -> File(System.getProperty("user.home"), ".qftax")
        }
        // Creates the folder on first access, so callers can write into it directly; a failed
        // mkdirs is ignored here and surfaces later when a file is opened.
        d.mkdirs()
        d
    }

    fun file(name: String): File = File(dir, name)
}
