package tech.torvarix.desktop

import kotlinx.coroutines.delay
import tech.torvarix.core.ApiException
import tech.torvarix.core.SessionStore
import tech.torvarix.core.pdf.RecipeStore

internal suspend fun runWatcher() {
    System.setProperty("java.awt.headless", "true")
    Watcher.log("── Rhino Torvarix watcher starting ──")

    // Only one watcher per machine may run; a second instance exits here before touching any
    // files.
    if (!Watcher.takeLock()) {
        Watcher.log("Another watcher already holds the lock on this machine. Exiting.", "WARN")
        return
    }
    Watcher.recoverInFlight()
    Updater.start(
        System.getProperty("jpackage.app-version"),
        Watcher::quiet,
        { msg, level -> Watcher.log(msg, level) },
    )
    // Start printer discovery in the background.
    PrinterWarmup.start { msg, level -> Watcher.log(msg, level) }

    var api = Watcher.awaitSession()
    var recipes = RecipeStore(java.io.File(Watcher.home, "recipes"))
    val deviceId = Watcher.deviceIdForWatcher()
    // A server that cannot be reached at start leaves no routes until the next refresh.
    var routes = runCatching { Watcher.readRoutes(api) }.getOrElse { Watcher.Routes(emptyMap(), null, null) }
    var lastRenew = System.currentTimeMillis()
    var lastHousekeep = 0L
    var lastRouteRefresh = System.currentTimeMillis()
    var lastAwaiting = 0L

    // Set shared with handle() across ticks.
    val warned = LinkedHashSet<String>()
    // Signatures (size, modified) from the previous tick, by path.
    var prevSigs: Map<String, Pair<Long, Long>> = emptyMap()
    // Paths left by handle(), with the signature they had; skipped until it changes.
    val awaitingSig = LinkedHashMap<String, Pair<Long, Long>>()

    while (true) {
        if (System.currentTimeMillis() - lastRouteRefresh > Watcher.ROUTES_EVERY_MS) {
            lastRouteRefresh = System.currentTimeMillis()
            // A failed or empty refresh keeps the previous routes, so a transient error never
            // clears routing.
            runCatching { Watcher.readRoutes(api) }.onSuccess { if (!it.isEmpty) routes = it }
        }
        if (System.currentTimeMillis() - lastRenew > Watcher.RENEW_EVERY_MS) {
            val renewal = runCatching { api.renew() }
            if (renewal.isSuccess) {
                lastRenew = System.currentTimeMillis()
                runCatching { Watcher.readRoutes(api) }.onSuccess { routes = it }
                runCatching { api.registerDevice(DeviceInfo.hello(Watcher.deviceIdForWatcher(), "watcher")) }
            } else {
                val err = renewal.exceptionOrNull()
                // Only a 401 discards the saved session and blocks until a new sign-in; other
                // errors keep the old session and retry on the next tick, since lastRenew is not
                // advanced.
                if (err is ApiException && err.status == 401) {
                    Watcher.log("The saved session is no longer valid — signed out, revoked, or expired. Sign in again in the Rhino Torvarix window; the watcher is waiting.", "WARN")
                    SessionStore.clear()
                    api = Watcher.awaitSession()
                    runCatching { Watcher.readRoutes(api) }.onSuccess { routes = it }
                    lastRenew = System.currentTimeMillis()
                } else {
                    Watcher.log("Could not renew the session (${err?.message}) — will retry.", "WARN")
                }
            }
        }

        // Housekeeping runs at most every 5 seconds.
        val housekeep = System.currentTimeMillis() - lastHousekeep >= Watcher.HOUSEKEEP_MS
        if (housekeep) {
            lastHousekeep = System.currentTimeMillis()
            Folders.refresh()
            // Ship diagnostic logs; failures are ignored.
            runCatching { LogShipper.shipOnce(api, Watcher.deviceIdForWatcher(), "watcher") }
            // Every 60s, complete receipts still awaiting KRA.
            if (System.currentTimeMillis() - lastAwaiting > 60_000L) {
                lastAwaiting = System.currentTimeMillis()
                runCatching { Watcher.finishAwaiting(api) }
                    .onFailure { Watcher.log("Checking receipts awaiting KRA failed: ${it.message}", "WARN") }
            }
        }

        // Snapshot the folder: path → (length, lastModified).
        val inDir = inFolder()
        // With no usable folder, prevSigs is kept, so files resume settling checks once it
        // returns.
        if (inDir == null || !inDir.isDirectory) { delay(Watcher.POLL_MS); continue }
        val files = inDir.listFiles { f -> f.isFile && f.name.lowercase().endsWith(".pdf") } ?: emptyArray()
        val now = files.associate { it.absolutePath to (it.length() to it.lastModified()) }

        for ((path, sig) in now) {
            // A file is handled only when its size and modified time match the previous tick, so
            // it must hold still for one full 500 ms interval; a file first seen this tick is
            // always skipped.
            if (prevSigs[path] != sig) continue                 // (1) changed since the last tick → wait
            if (sig.first == 0L) continue                       // (2) empty file → wait
            // Without this, a file handle() left in place would be retried every tick; any change
            // to size or time makes it eligible again.
            if (awaitingSig[path] == sig) continue              // (3) left with this same signature → skip
            val f = java.io.File(path)
            if (!f.isFile) continue
            val outcome = try {
                Watcher.handle(f, api, recipes, deviceId, warned, routes)
            } catch (e: Throwable) {
                // A failure in one file must not stop the loop.
                Watcher.log("${f.name}: unexpected failure — ${e.message}", "ERROR")
                // Treating the failure as LEAVE records the signature, so a file that throws is
                // not retried until it changes.
                Watcher.Outcome.LEAVE
            }
            Watcher.lastFiled = System.currentTimeMillis()
            when (outcome) {
                Watcher.Outcome.LEAVE -> awaitingSig[path] = sig       // leave the file; skip until its sig changes
                Watcher.Outcome.DEALT_WITH -> awaitingSig.remove(path)
                else -> Unit
            }
        }

        // Forget files that are no longer in the folder.
        awaitingSig.keys.retainAll(now.keys)
        prevSigs = now

        // Counts files not parked by handle(), including ones still settling.
        Watcher.waiting = now.keys.count { it !in awaitingSig }
        if (housekeep) Watcher.beat()
        delay(Watcher.POLL_MS)
    }
}
