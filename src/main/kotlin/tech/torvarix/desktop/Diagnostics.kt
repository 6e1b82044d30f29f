package tech.torvarix.desktop

import java.awt.GraphicsEnvironment
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Collections
import javax.swing.JOptionPane
import tech.torvarix.core.AppHome

/**
 * Keeps a plain-text record of what the app is doing, and makes sure a
 * crash leaves a trace that can be found.
 *
 * Everything here goes to **standard output** and, once [install] has tee'd
 * the streams, also into [logFile].
 *
 * Everything is best-effort: a failure to log must never itself crash the app.
 */
object Diagnostics {

    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())

    private val home: File = AppHome.dir

    /** Where the log lives. */
    val logFile: File get() = Folders.log()

    /** Set [tee] false to send output to standard output only. */
    fun install(tee: Boolean = true) {
        if (tee) {
            runCatching {
                // Any failure here leaves the original streams in place, so the app still runs
                // with console-only output.
                home.mkdirs()                              // make sure the folder exists before anything writes to it
                val sink = RotatingSink()
                // The same sink backs both streams; its synchronized writes keep a stdout line and
                // a stderr line from interleaving mid-chunk in the file.
                System.setOut(Tee(System.out, sink))
                System.setErr(Tee(System.err, sink))
            }
        }
        log("── Rhino Torvarix starting ──")
        log("java ${System.getProperty("java.version")} · ${System.getProperty("os.name")} ${System.getProperty("os.version")} ${System.getProperty("os.arch")}")
        log("user.home=${System.getProperty("user.home")}  headless=${GraphicsEnvironment.isHeadless()}")
        checkForMixedVersions()
        // Installed after the tee so the uncaught trace lands in the log file before the dialog
        // points the user at it.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            log("UNCAUGHT on thread ${t.name}: ${e::class.java.name}: ${e.message}", "ERROR")
            runCatching { e.printStackTrace(System.err) }
            report(e)
        }
    }

    /**
     * Detects two different versions of the app sitting in one folder, e.g. a
     * new download extracted on top of an older one: the same class is then
     * found more than once on the class path.
     */
    private fun checkForMixedVersions() {
        runCatching {
            // A class that a single release contains only once.
            val marker = "tech/torvarix/core/pdf/PdfDoc.class"
            val loader = Thread.currentThread().contextClassLoader
            // getResources returns one URL per class-path entry holding the marker, so a count
            // above one means two jars ship the same class.
            val hits = loader?.getResources(marker)?.let { Collections.list(it) } ?: emptyList()
            if (hits.size > 1) {
                // Dropping the text after the last "!" turns a jar URL into the jar's own
                // location, which is what the user needs to find.
                val where = hits.joinToString("\n") { "  " + it.toString().substringBeforeLast("!") }
                log("MIXED VERSIONS: $marker found ${hits.size} times:\n$where", "ERROR")
                if (!GraphicsEnvironment.isHeadless()) {
                    JOptionPane.showMessageDialog(null,
                        "This folder holds two different versions of Rhino Torvarix, so the app cannot run reliably. " +
                        "It usually means a new download was extracted on top of an older one.\n\n" +
                        "Delete the whole folder, then extract the new download into an empty folder.\n\n" +
                        "Found:\n$where",
                        "Rhino Torvarix — mixed versions", JOptionPane.ERROR_MESSAGE)
                }
            }
        }
    }

    fun log(line: String, level: String = "INFO") {
        runCatching {
            // Levels are padded to five characters so messages line up in columns, e.g. "INFO "
            // beside "ERROR".
            val out = "${stamp.format(Instant.now())}  ${level.padEnd(5)}  $line"
            println(out)                                   // also captured to the log file via the Tee
        }
    }

    private fun report(e: Throwable) {
        runCatching {
            if (!GraphicsEnvironment.isHeadless()) {
                JOptionPane.showMessageDialog(
                    null,
                    "Rhino Torvarix hit a problem and had to stop what it was doing.\n\n" +
                        "${e::class.java.simpleName}: ${e.message ?: "no message"}\n\n" +
                        "The details are in:\n${logFile.absolutePath}\n\n" +
                        "Nothing already filed with KRA is affected. Send that file to support.",
                    "Rhino Torvarix", JOptionPane.ERROR_MESSAGE,
                )
            }
        }
    }

    /**
     * A log that stays small. Whenever the log file is (re)opened and is larger
     * than about 2 MB, its content rolls to `.1` and the file starts empty.
     */
    private class RotatingSink : PrintStream(OutputStream.nullOutputStream(), true) {
        private var out: FileOutputStream? = null
        private var openPath: File? = null

        @Synchronized private fun stream(): FileOutputStream? {
            val target = logFile
            // The log path is re-read on every write, so if Folders.log() starts returning a
            // different file, the next write closes the old stream and opens the new one; rotation
            // is checked only at that moment, not while a file stays open.
            if (target != openPath) {
                runCatching { out?.close() }
                runCatching {
                    target.parentFile?.mkdirs()
                    if (target.length() > 2_000_000L) {
                        // Rotation keeps one generation: the previous .1 is overwritten, and the
                        // live file is emptied only after the copy succeeds, since a failed copy
                        // skips the truncation.
                        target.copyTo(File(target.parentFile, target.name + ".1"), overwrite = true)
                        target.writeText("")
                    }
                }
                // If opening fails, out stays null and openPath still records the target, so later
                // writes are dropped silently until the path changes rather than retrying on every
                // line.
                out = runCatching { FileOutputStream(target, true) }.getOrNull()
                openPath = target
            }
            return out
        }

        @Synchronized override fun write(buf: ByteArray, off: Int, len: Int) { runCatching { stream()?.write(buf, off, len) } }
        @Synchronized override fun write(b: Int) { runCatching { stream()?.write(b) } }
        override fun flush() { runCatching { out?.flush() } }
    }

    /** Writes everything to both the real console and the log file. */
    private class Tee(private val console: PrintStream, private val logSink: PrintStream) :
        PrintStream(OutputStream.nullOutputStream(), true) {
        override fun write(buf: ByteArray, off: Int, len: Int) {
            // Each side is guarded separately so a broken console cannot stop the line reaching
            // the log file, and the reverse.
            runCatching { console.write(buf, off, len); console.flush() }
            runCatching { logSink.write(buf, off, len); logSink.flush() }
        }
        override fun write(b: Int) { runCatching { console.write(b) }; runCatching { logSink.write(b) } }
        override fun flush() { runCatching { console.flush() }; runCatching { logSink.flush() } }
    }
}
