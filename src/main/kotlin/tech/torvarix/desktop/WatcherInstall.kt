package tech.torvarix.desktop

import java.io.File
import java.util.concurrent.TimeUnit

object WatcherInstall {

    /** Name of the Windows service queried with sc.exe. */
    const val SERVICE_NAME = "RhinoTorvarix"

    /**
     * Must match the task name hard-coded inside the generated script.
     */
    private const val TASK_NAME = "Rhino Torvarix watcher"

    /**
     * Registers the watcher on a daemon thread without forcing; a failure is only logged.
     */
    fun ensureRegisteredAsync() {
        // Daemon thread, so a slow install never keeps the process alive at exit.
        Thread(
            { runCatching { register(force = false) }
                .onFailure { Diagnostics.log("Watcher self-install failed: ${it.message}", "WARN") } },
            "watcher-install",
        ).apply { isDaemon = true; start() }
    }

    /**
     * Registers this exe as the background watcher: a Startup-folder shortcut and an at-logon
     * scheduled task running it with --watch. Does nothing off Windows or when the service is
     * installed. Returns false when not running as an installed torvarix-suite.exe.
     */
    fun register(force: Boolean): Boolean {
        // A missing os.name counts as non-Windows, and that is reported as success.
        if (!(System.getProperty("os.name") ?: "").contains("Windows", ignoreCase = true)) return true
        // The installed service takes precedence, so no per-user watcher is added alongside it.
        if (serviceInstalled()) return true

        // Command lookup can be unavailable; that is treated like a wrong exe.
        val exe = runCatching {
            ProcessHandle.current().info().command().orElse(null)
        }.getOrNull()
        if (exe == null || !exe.endsWith("torvarix-suite.exe", ignoreCase = true)) {
            Diagnostics.log("Watcher not registered: running as $exe, not an installed torvarix-suite.exe.", "WARN")
            return false
        }

        // Unless forced, an existing task is left as it is.
        if (!force && taskExists()) return true

        // The script goes through a file to avoid quoting it on the command line.
        val ps1 = File.createTempFile("rhino-watcher-install", ".ps1")
        try {
            ps1.writeText(script(exe))
            val p = ProcessBuilder(
                "powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass",
                "-File", ps1.absolutePath,
            ).redirectErrorStream(true).start()
            // Output is read before waiting so a full pipe cannot block the script.
            val out = p.inputStream.bufferedReader().readText()
            // A timeout short-circuits before exitValue, which would throw on a live process.
            val ok = p.waitFor(30, TimeUnit.SECONDS) && p.exitValue() == 0
            // The script unregisters first, so a failure may mean the old task could not be
            // removed.
            if (!ok && taskRuns(exe)) {
                // The task could not be replaced, but it already runs this exe with --watch:
                // start it and keep it.
                runCatching { ProcessBuilder("schtasks.exe", "/Run", "/TN", TASK_NAME).start().waitFor() }
                Diagnostics.log("Watcher task could not be replaced (not ours), but already runs " +
                    "this exe --watch: started it.")
                return true
            }
            Diagnostics.log(
                if (ok) "Watcher self-installed (scheduled task + Startup shortcut)."
                else "Watcher self-install did not confirm success:\n$out",
                if (ok) "INFO" else "WARN",
            )
            // Success also requires the task to be queryable afterwards, not just exit code 0.
            return ok && taskExists()
        } finally {
            // The temp script is removed on every path, including the early return.
            ps1.delete()
        }
    }

    /** Whether the task named TASK_NAME already runs this exe with --watch. */
    private fun taskRuns(exe: String): Boolean = runCatching {
        val p = ProcessBuilder("schtasks.exe", "/Query", "/TN", TASK_NAME, "/XML")
            .redirectErrorStream(true).start()
        val xml = p.inputStream.bufferedReader().readText()
        p.waitFor()
        // The command must match exactly, though case may differ, while --watch may appear
        // anywhere in the XML.
        xml.contains("<Command>$exe</Command>", ignoreCase = true) && xml.contains("--watch")
    }.getOrDefault(false)

    /** True if the background service is installed. */
    fun serviceInstalled(): Boolean = runCatching {
        // Exit code 0 means the service exists; a launch failure counts as not installed.
        ProcessBuilder("sc.exe", "query", SERVICE_NAME).redirectErrorStream(true).start()
            .waitFor() == 0
    }.getOrDefault(false)

    /**
     * Any non-zero exit or launch failure is read as no task.
     */
    private fun taskExists(): Boolean = runCatching {
        ProcessBuilder("schtasks.exe", "/Query", "/TN", TASK_NAME).redirectErrorStream(true)
            .start().waitFor() == 0
    }.getOrDefault(false)

    // The exe path goes into a single-quoted PowerShell literal so it is taken verbatim.
    private fun script(exe: String): String = """
        ${'$'}ErrorActionPreference = 'Stop'
        ${'$'}app = '${exe.replace("'", "''")}'

        ${'$'}startup  = [Environment]::GetFolderPath('Startup')
        ${'$'}shortcut = Join-Path ${'$'}startup 'Rhino Torvarix.lnk'
        ${'$'}ws  = New-Object -ComObject WScript.Shell
        ${'$'}lnk = ${'$'}ws.CreateShortcut(${'$'}shortcut)
        ${'$'}lnk.TargetPath       = ${'$'}app
        ${'$'}lnk.WorkingDirectory = Split-Path ${'$'}app
        ${'$'}lnk.Description      = 'Rhino Torvarix'
        ${'$'}lnk.Save()

        ${'$'}taskName  = 'Rhino Torvarix watcher'
        ${'$'}action    = New-ScheduledTaskAction -Execute ${'$'}app -Argument '--watch'
        ${'$'}trigger   = New-ScheduledTaskTrigger -AtLogOn -User ${'$'}env:USERNAME
        ${'$'}settings  = New-ScheduledTaskSettingsSet -AllowStartIfOnBatteries -DontStopIfGoingOnBatteries -StartWhenAvailable -RestartInterval (New-TimeSpan -Minutes 1) -RestartCount 999 -ExecutionTimeLimit ([TimeSpan]::Zero)

        Unregister-ScheduledTask -TaskName ${'$'}taskName -Confirm:${'$'}false -ErrorAction SilentlyContinue
        Register-ScheduledTask -TaskName ${'$'}taskName -Action ${'$'}action -Trigger ${'$'}trigger -Settings ${'$'}settings -Description 'Files receipts from the IN folder without the window open.' | Out-Null
        Start-ScheduledTask -TaskName ${'$'}taskName
    """.trimIndent()
}
