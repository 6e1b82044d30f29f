package tech.torvarix.desktop

import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * Self-install of the "Rhino Torvarix" PDF printer from the PDFCreator installer
 * bundled with the app. Windows-only; a no-op on other systems.
 *
 * If the printer is missing we (a) run the bundled installer through one UAC
 * consent prompt and (b) once the printer exists, apply the per-user settings
 * (save target → Inbox, optionally the Windows default printer).
 *
 * Best-effort; failures are logged and never block the app.
 */
object PdfPrinterInstall {

    const val PRINTER_NAME = "Rhino Torvarix"

    /** Printer names whose jobs are delivered to the Inbox. */
    val FEEDS_INBOX = setOf(PRINTER_NAME, "PDFCreator")

    /** Fire-and-forget; runs [configure] on a daemon thread and logs any failure. */
    fun ensureConfiguredAsync() {
        Thread({ runCatching { configure() }.onFailure { Diagnostics.log("PDF printer self-install failed: ${it.message}", "WARN") } }, "pdfprinter-install").apply { isDaemon = true }.start()
    }

    /**
     * Installs the printer if missing (one admin prompt) and applies the per-user
     * settings. The printer is made the Windows default when [makeDefault] is set
     * or when it was installed by this call. Returns true outside Windows.
     */
    fun configure(makeDefault: Boolean = false): Boolean {
        if (!System.getProperty("os.name").orEmpty().contains("Windows", ignoreCase = true)) return true // nothing to set up outside Windows
        val needsInstall = !printerExists()
        if (needsInstall) elevated() // unattended PDFCreator install if missing (one UAC prompt)
        // Checked again because the install may have been declined or may have failed; the
        // per-user settings need an existing printer.
        if (!printerExists()) return false // still not present → nothing to print to
        // A printer installed by this call always becomes the Windows default.
        return userSettings(makeDefault = makeDefault || needsInstall)
    }

    private fun printerExists(): Boolean = runCatching {
        val p = ProcessBuilder(
            "powershell.exe", "-NoProfile", "-Command",
            "if (Get-Printer -Name '$PRINTER_NAME' -ErrorAction SilentlyContinue) { Write-Output YES } else { Write-Output NO }",
        ).redirectErrorStream(true).start()
        // Reading to end of stream before waitFor keeps a full output pipe from stalling the
        // child; any failure, timeout included, counts as "printer absent".
        val out = p.inputStream.bufferedReader().readText()
        p.waitFor(15, TimeUnit.SECONDS)
        out.contains("YES")
    }.getOrDefault(false)

    /** Elevated: runs elevated.ps1 through a UAC prompt with the bundled installer, printer name and log path. */
    private fun elevated() {
        // Wraps a value in double quotes inside a single-quoted literal so it reaches the elevated script intact.
        fun arg(v: String): String = "'\"${v.replace("'", "''")}\"'"

        val installer = bundledInstaller()
        val log = File.createTempFile("rhino-pdfprinter", ".log")
        val script = script("elevated.ps1")
        try {
            // -Wait keeps this call blocked until the elevated script exits, so the printerExists
            // check in configure runs after the install has finished.
            val cmd = "Start-Process powershell.exe -Verb RunAs -Wait -WindowStyle Hidden -ArgumentList " +
                "'-NoProfile','-ExecutionPolicy','Bypass','-File'," + arg(script.absolutePath) +
                ",'-Installer'," + arg(installer?.absolutePath.orEmpty()) +
                ",'-PrinterName'," + arg(PRINTER_NAME) +
                ",'-Log'," + arg(log.absolutePath)
            // PowerShell's -EncodedCommand expects Base64 of UTF-16LE text; encoding the whole
            // Start-Process line avoids a second layer of shell quoting for the paths inside it.
            val encoded = Base64.getEncoder().encodeToString(cmd.toByteArray(Charsets.UTF_16LE))
            val p = ProcessBuilder("powershell.exe", "-NoProfile", "-EncodedCommand", encoded)
                .redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText()
            p.waitFor(10, TimeUnit.MINUTES)
            // The elevated process gives its result only through the log file, since output from a
            // RunAs window does not come back here; an empty log is reported as a likely declined
            // prompt.
            val result = log.takeIf { it.exists() }?.readText()?.trim().orEmpty()
            Diagnostics.log(
                "PDF printer (elevated): ${result.ifBlank { "no result — prompt declined?" }}" +
                    if (out.isNotBlank()) "\n$out" else "",
                if (result.endsWith("OK")) "INFO" else "WARN",
            )
        } finally {
            // Temp files are removed even when the process or log read throws.
            script.delete()
            log.delete()
        }
    }

    /** The PDFCreator setup shipped in the app's resources directory (searched up to four levels deep). */
    private fun bundledInstaller(): File? {
        val res = System.getProperty("compose.application.resources.dir") ?: return null
        val direct = File(res, "PDFCreator-Setup.exe")
        if (direct.exists()) return direct
        // A direct hit at the top level is tried first, so the tree walk only runs when the file
        // is nested.
        return File(res).walkTopDown().maxDepth(4).firstOrNull { it.name == "PDFCreator-Setup.exe" }
    }

    /** Unprivileged: runs user.ps1 with the printer name, the Inbox as save target and the default-printer flag. */
    private fun userSettings(makeDefault: Boolean): Boolean {
        val target = Folders.inbox()?.absolutePath ?: return false
        val script = script(
            "user.ps1",
            "PrinterName" to PRINTER_NAME,
            "Target" to target,
            "MakeDefault" to (if (makeDefault) "1" else "0"),
        )
        try {
            val p = ProcessBuilder(
                "powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass", "-File", script.absolutePath,
            ).redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText().trim()
            // Success needs all three: the process ended within two minutes, exited with code 0,
            // and its last output ends with "OK". A timed-out process fails the check before
            // exitValue is read, which would otherwise throw.
            val ok = p.waitFor(2, TimeUnit.MINUTES) && p.exitValue() == 0 && out.endsWith("OK")
            if (!ok) Diagnostics.log("PDF printer settings did not apply:\n$out", "WARN")
            return ok
        } finally {
            script.delete()
        }
    }

    /** Loads a bundled template, prepends the given `$Var = 'value'` lines, writes a UTF-8-BOM temp .ps1. */
    private fun script(name: String, vararg vars: Pair<String, String>): File {
        val template = PdfPrinterInstall::class.java.getResourceAsStream("/pdfprinter/$name")!!
            .bufferedReader().use { it.readText() }
        // Each pair becomes a line such as $Target = 'C:\x''y', with single quotes doubled so the
        // value stays one PowerShell literal.
        val header = vars.joinToString("\r\n") { (k, v) ->
            "\$$k = '${v.replace("'", "''")}'"
        }
        return File.createTempFile("rhino-pdfprinter-", ".ps1").apply {
            // Without the BOM, Windows PowerShell reads the file in the system code page and
            // mangles non-ASCII paths.
            writeText("\uFEFF$header\r\n$template", Charsets.UTF_8) // BOM so PowerShell reads UTF-8
        }
    }
}
