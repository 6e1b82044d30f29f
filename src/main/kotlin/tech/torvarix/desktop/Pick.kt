package tech.torvarix.desktop

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter
import java.util.concurrent.TimeUnit
import javax.swing.JFileChooser
import javax.swing.UIManager
import javax.swing.filechooser.FileFilter

// Native file/folder pickers. Each pick tries the most capable picker for the
// OS and falls back when one isn't available or fails:
//  * Linux: `zenity`, if installed, then Swing's JFileChooser.
//  * Other OSes: the AWT FileDialog for files; on macOS also for folders (via
//    the `apple.awt.fileDialogForDirectories` switch), then JFileChooser.
object Pick {
    /**
     * Anything whose OS name contains neither "win" nor "mac" counts as Linux, so other Unix-likes
     * also take the zenity path.
     */
    private val isLinux = !System.getProperty("os.name").lowercase().contains("win") &&
        !System.getProperty("os.name").lowercase().contains("mac")
    private val isMac = System.getProperty("os.name").lowercase().contains("mac")

    // Cached at first use: the first executable zenity found, or null.
    private val zenity by lazy {
        if (!isLinux) null
        else listOf("/usr/bin/zenity", "/bin/zenity").firstOrNull { File(it).canExecute() }
    }

    fun pdf(title: String = "Open a PDF"): File? {
        // A zenity cancel or failure yields null and falls through to the AWT and Swing pickers
        // rather than returning.
        zenity?.let { z ->
            run(z, "--file-selection", "--title=$title",
                "--file-filter=PDF documents | *.pdf *.PDF", "--file-filter=All files | *")?.let { return it }
        }
        // On Linux awtFile returns null at once, so the Swing chooser is the fallback there.
        return awtFile(title, ".pdf") ?: swing(title, dirs = false)
    }

    fun folder(title: String = "Folder to watch for PDFs"): File? {
        zenity?.let { z ->
            run(z, "--file-selection", "--directory", "--title=$title")?.let { return it }
        }
        // The AWT folder switch only works on macOS; elsewhere go straight to the Swing directory
        // chooser.
        return (if (isMac) awtFolder(title) else null) ?: swing(title, dirs = true)
    }

    // --- launchers ---

    // Runs a picker subprocess (zenity) and returns the selected path, or null
    // on cancel/failure.
    private fun run(vararg cmd: String): File? = runCatching {
        val p = ProcessBuilder(*cmd).redirectErrorStream(false).start()
        // Wait at most 10 minutes for it to exit; its output is one path, well under the pipe
        // buffer. On timeout the picker is killed and the pick counts as cancelled.
        if (!p.waitFor(10, TimeUnit.MINUTES)) { p.destroyForcibly(); return null }
        val out = p.inputStream.bufferedReader().readText().trim()
        // A non-zero exit, as on cancel, or empty output gives null, even if some text was
        // printed.
        if (p.exitValue() == 0 && out.isNotBlank()) File(out) else null
    }.getOrNull()

    // AWT file picker filtered by extension; not used on Linux.
    private fun awtFile(title: String, ext: String): File? = runCatching {
        if (isLinux) return null
        val d = FileDialog(null as Frame?, title, FileDialog.LOAD)
        // Match is case-insensitive, so ".PDF" files are offered too.
        d.filenameFilter = FilenameFilter { _, name -> name.lowercase().endsWith(ext) }
        d.isVisible = true
        // A null file means the dialog was cancelled.
        d.file?.let { f -> File(d.directory ?: ".", f) }
    }.getOrNull()

    // macOS folder picker via the AWT `apple.awt.fileDialogForDirectories`
    // switch, which is reset afterwards.
    private fun awtFolder(title: String): File? = runCatching {
        // This is a JVM-wide property, so other FileDialogs opened before the reset would also
        // pick folders.
        System.setProperty("apple.awt.fileDialogForDirectories", "true")
        try {
            FileDialog(null as Frame?, title, FileDialog.LOAD)
                .apply { isVisible = true }.let { d ->
                    d.file?.let { f -> File(d.directory ?: ".", f) }
                }
        } finally { System.setProperty("apple.awt.fileDialogForDirectories", "false") }
    }.getOrNull()

    // Cross-platform Swing picker, for files (PDF filter) or directories.
    private fun swing(title: String, dirs: Boolean): File? = runCatching {
        val chooser = JFileChooser().apply {
            dialogTitle = title
            fileSelectionMode = if (dirs) JFileChooser.DIRECTORIES_ONLY else JFileChooser.FILES_ONLY
            if (!dirs) {
                fileFilter = object : FileFilter() {
                    // Directories must be accepted or the user could not navigate into them.
                    override fun accept(f: File) = f.isDirectory || f.name.lowercase().endsWith(".pdf")
                    override fun getDescription() = "PDF documents"
                }
            }
        }
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
    }.getOrNull()

    // Optional: call once at startup to switch Swing to the system look-and-feel.
    fun useSystemLookAndFeel(): Result<Unit> = runCatching {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
    }
}
