package tech.torvarix.desktop

import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import tech.torvarix.core.AppHome

/** Self-update for the Windows service.
 *
 *  Safety rules:
 *   - install only when the downloaded file is exactly as published AND the device reports idle;
 *   - a failure anywhere is logged and dropped; the same version is not attempted again within a retry window;
 *   - the update folder is SYSTEM/Administrators-only, and the manifest URL is fixed (overridable by a system
 *     property for staging).
 */
object Updater {
    private const val DEFAULT_MANIFEST = "https://updates.example/desktop/latest.json"

    private val CHECK_EVERY_MS = TimeUnit.HOURS.toMillis(4)
    private val FIRST_CHECK_MS = TimeUnit.MINUTES.toMillis(2)
    private val QUIET_MS = TimeUnit.MINUTES.toMillis(2)
    private val RETRY_SAME_MS = TimeUnit.HOURS.toMillis(12)

    private const val UPDATE_TASK = "Rhino Torvarix update"

    private val json = Json { ignoreUnknownKeys = true }

    private val dir: File
        get() = AppHome.file("updates")

    fun start(current: String?, idle: () -> Boolean, log: (String, String) -> Unit) {
        // Without a known current version nothing can be compared, so the updater never starts.
        if (current == null || !System.getProperty("os.name").orEmpty().startsWith("Windows")) return
        if (System.getProperty("torvarix.update") == "off") return
        Thread({
            // The first check waits FIRST_CHECK_MS after start, then repeats every CHECK_EVERY_MS.
            Thread.sleep(FIRST_CHECK_MS)
            while (true) {
                // Any exception in a tick is logged and the loop keeps running. The thread only
                // ends with the process, since it is a daemon.
                runCatching { checkOnce(current, idle, log) }
                    .onFailure { log("Update check failed: ${it.message}", "WARN") }
                Thread.sleep(CHECK_EVERY_MS)
            }
        }, "updater").apply { isDaemon = true }.start()
    }

    private fun checkOnce(current: String, idle: () -> Boolean, log: (String, String) -> Unit) {
        val manifestUrl = System.getProperty("torvarix.update.url") ?: DEFAULT_MANIFEST
        val release = fetchManifest(manifestUrl)
        // Equal or older manifest versions return here, so this path never installs a downgrade or
        // a reinstall.
        if (compare(release.version, current) <= 0) return

        val marker = File(dir, "attempted-${release.version}")
        // The window counts from the marker's last write. A marker from 13 hours ago allows
        // another attempt, and one from 1 hour ago returns here.
        if (marker.isFile && System.currentTimeMillis() - marker.lastModified() < RETRY_SAME_MS) return

        log("Update available: $current -> ${release.version}. Downloading.", "INFO")
        prepareDir()
        val setup = File(dir, "RhinoTorvarix-Setup-${release.version}.exe")
        // An already-present setup is reused only if its hash matches the manifest. Otherwise it
        // is downloaded again.
        if (!setup.isFile || sha256(setup) != release.sha256) {
            // A relative url in the manifest resolves against the manifest's own location, so
            // "setup.exe" lands in the same folder as latest.json.
            val downloadUrl = URI(manifestUrl).resolve(release.url).toString()
            download(downloadUrl, setup)
        }
        val actual = sha256(setup)
        if (actual != release.sha256) {
            setup.delete() // a file that does not match the checksum must never be left to be run
            error("downloaded setup does not match the published checksum (got $actual) - not installed")
        }

        // Wait until the caller reports the device idle.
        while (!idle()) Thread.sleep(30_000)
        // Re-verify the bytes that will run rather than trusting the earlier pass.
        if (sha256(setup) != release.sha256) error("setup changed on disk after download - not installed")

        // The marker is written before the launch, so an installer that starts and then fails is
        // not re-run for RETRY_SAME_MS. Its modification time, not its content, sets that window.
        marker.writeText(current)
        // Setup files other than the one about to run are removed, so the folder holds at most one
        // installer.
        dir.listFiles { f -> f.name.startsWith("RhinoTorvarix-Setup-") && f != setup }?.forEach { it.delete() }

        log("Installing ${release.version} now; the service restarts in about a minute.", "INFO")
        try {
            launchDetached(setup, File(dir, "install-${release.version}.log"))
        } catch (e: Exception) {
            marker.delete() // installer never started: allow a retry on a later tick
            throw e
        }
    }

    data class Release(val version: String, val url: String, val sha256: String)

    private fun fetchManifest(url: String): Release {
        val conn = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("Cache-Control", "no-cache")
        }
        try {
            if (conn.responseCode != 200) error("manifest $url: HTTP ${conn.responseCode}")
            val root = json.parseToJsonElement(conn.inputStream.bufferedReader().readText()).jsonObject
            return Release(
                version = root.field("version"),
                url = root.field("url"),
                sha256 = root.field("sha256").lowercase(),
            )
        } finally {
            conn.disconnect()
        }
    }

    private fun download(url: String, to: File) {
        // Only https, unless the manifest URL was overridden.
        if (!url.startsWith("https://") && System.getProperty("torvarix.update.url") == null) {
            error("refusing non-https download $url")
        }
        // Writing to ".part" and renaming means the setup name only ever refers to a completed
        // download.
        val tmp = File(to.parentFile, to.name + ".part")
        val conn = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 60_000
        }
        try {
            if (conn.responseCode != 200) error("download $url: HTTP ${conn.responseCode}")
            conn.inputStream.use { input -> tmp.outputStream().use { input.copyTo(it, 64 * 1024) } }
        } finally {
            conn.disconnect()
        }
        // renameTo does not replace an existing file on Windows, so the target is removed first.
        to.delete()
        if (!tmp.renameTo(to)) error("could not move the download into place")
    }

    /** SYSTEM and Administrators only, applied before any file lands in the folder. */
    private fun prepareDir() {
        dir.mkdirs()
        val locked = runProcess(
            "icacls.exe", dir.absolutePath,
            "/inheritance:r",
            "/grant:r", "*S-1-5-18:(OI)(CI)F",
            "*S-1-5-32-544:(OI)(CI)F",
        )
        if (locked != 0) error("could not restrict the update folder (icacls returned $locked) - not installed")
    }

    /** Starts the setup as SYSTEM through a one-shot scheduled task, falling back to WMI process creation. */
    private fun launchDetached(setup: File, logFile: File) {
        val params = "/VERYSILENT /SUPPRESSMSGBOXES /NORESTART /UPDATE=1 /LOG=\"${logFile.absolutePath}\""

        val schtasks = "\$a = New-ScheduledTaskAction -Execute ${ps(setup.absolutePath)} -Argument ${ps(params)}; " +
            "\$p = New-ScheduledTaskPrincipal -UserId 'SYSTEM' -LogonType ServiceAccount -RunLevel Highest; " +
            "\$s = New-ScheduledTaskSettingsSet -AllowStartIfOnBatteries -DontStopIfGoingOnBatteries -Priority 4; " +
            "Register-ScheduledTask -TaskName ${ps(UPDATE_TASK)} -Action \$a -Principal \$p -Settings \$s -Force | Out-Null; " +
            "Start-ScheduledTask -TaskName ${ps(UPDATE_TASK)}"
        // Exit code 0 only means the task was registered and started, not that the installer
        // succeeded.
        if (powershell(schtasks) == 0) return

        // Fallback when the scheduled task could not be registered or started.
        val command = "\"${setup.absolutePath}\" $params"
        // Win32_Process.Create returns 0 on success. That value becomes the PowerShell exit code
        // checked below.
        val wmi = "\$r = Invoke-CimMethod -ClassName Win32_Process -MethodName Create -Arguments @{ CommandLine = ${ps(command)} }; exit \$r.ReturnValue"
        val started = powershell(wmi)
        if (started != 0) error("could not start the setup (scheduled task failed; WMI returned $started)")
    }

    /** Encoded so the script survives the several layers of escaping between here and PowerShell's parser. */
    private fun powershell(script: String): Int {
        // -EncodedCommand takes Base64 of UTF-16LE text; any other charset would reach PowerShell
        // as garbled script.
        val encoded = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
        return runProcess("powershell.exe", "-NoProfile", "-NonInteractive", "-EncodedCommand", encoded)
    }

    private fun runProcess(vararg command: String): Int {
        val process = ProcessBuilder(*command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // A timeout is reported as -1, which callers treat like any other non-zero failure.
        if (!process.waitFor(2, TimeUnit.MINUTES)) {
            process.destroyForcibly()
            return -1
        }
        return process.exitValue()
    }

    /**
     * This builds a single-quoted PowerShell literal, where a quote is escaped by doubling it:
     * it's becomes 'it''s'.
     */
    private fun ps(value: String) = "'" + value.replace("'", "''") + "'"

    fun sha256(f: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // The result is 64 lowercase hex characters, two per digest byte.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Numeric compare of the dot-separated components (non-numeric ones count as 0), so 1.10.0 is newer than 1.9.9. */
    fun compare(a: String, b: String): Int {
        // Components that are not numbers count as 0: "1.2-rc" parses as [1, 0], and "1.2" equals
        // "1.2.0".
        val pa = a.split(".").map { it.toIntOrNull() ?: 0 }
        val pb = b.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val x = pa.getOrElse(i) { 0 }
            val y = pb.getOrElse(i) { 0 }
            if (x != y) return x.compareTo(y)
        }
        return 0
    }

    private fun JsonObject.field(name: String): String =
        this[name]?.jsonPrimitive?.content?.trim()?.takeIf { it.isNotEmpty() }
            ?: error("manifest has no $name")
}
