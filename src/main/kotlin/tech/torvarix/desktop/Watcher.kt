package tech.torvarix.desktop

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.channels.FileLock
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import tech.torvarix.core.ApiException
import tech.torvarix.core.AppHome
import tech.torvarix.core.TorvarixApi
import tech.torvarix.core.Sale
import tech.torvarix.core.restoreSession
import tech.torvarix.core.pdf.Filing
import tech.torvarix.core.pdf.RecipeStore
import tech.torvarix.core.pdf.Role
import tech.torvarix.core.pdf.applyRecipe
import tech.torvarix.core.pdf.filingDecision
import tech.torvarix.core.pdf.hasTax
import tech.torvarix.core.pdf.inspect
import tech.torvarix.core.pdf.issuerFingerprint
import tech.torvarix.core.pdf.issuerKey
import tech.torvarix.core.pdf.linesFrom
import tech.torvarix.core.pdf.verify

/**
 * The watcher: the headless form of Torvarix.
 *
 * Watches the IN folder this machine was set up with and files whatever lands.
 * A receipt that cannot be filed is printed unchanged for the customer and held
 * for a person.
 */
object Watcher {

    internal val home: File = AppHome.dir.also { it.mkdirs() }

    private val stamp: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())

    /** Receipts claimed for filing and not yet finished. */
    private val working: File = File(home, "working").also { it.mkdirs() }

    internal fun log(msg: String, level: String = "INFO") {
        // Level padded to 5 so INFO, WARN and ERROR lines align.
        val line = "${stamp.format(Instant.now())}  ${level.padEnd(5)}  $msg"
        println(line)
        // A failed log write is ignored so logging can never stop filing.
        runCatching { logFile.appendText(line + "\n") }
    }

    /** The log this machine writes to, as chosen by [Diagnostics]. */
    private val logFile get() = Diagnostics.logFile

    /**
     * Is this machine quiet? Nothing waiting and nothing filed in the last two
     * minutes.
     */
    @Volatile
    internal var waiting = 0
    @Volatile
    internal var lastFiled = 0L

    /**
     * Two minutes, 120 000 ms, since the last file dealt with. lastFiled starts at 0, so a fresh
     * process is quiet at once.
     */
    internal fun quiet(): Boolean =
        waiting == 0 && System.currentTimeMillis() - lastFiled > 120_000

    private val heartbeat = File(home, "watch.heartbeat")
    internal fun beat() {
        runCatching {
            // The file is created once, then only its modification time is touched, to mark this
            // process as alive.
            if (!heartbeat.exists()) heartbeat.writeText("")
            heartbeat.setLastModified(System.currentTimeMillis())
        }
    }

    private var lock: FileLock? = null

    /** One watcher per machine: two filing the folder would file every receipt twice. */
    internal fun takeLock(): Boolean {
        val f = RandomAccessFile(File(home, "watch.lock"), "rw")
        // tryLock returns null when another process holds the lock. A throw from overlapping locks
        // in this JVM is also treated as not taken.
        lock = runCatching { f.channel.tryLock() }.getOrNull()
        return lock != null
    }

    fun run() {
        runBlocking {
            // The OS file lock is held for the life of the process. A second watcher on the same
            // home gets false and exits.
            if (!takeLock()) {
                log("Another Torvarix watcher already owns this machine — not starting a second. Two would file every receipt twice.")
                return@runBlocking
            }

            val api = awaitSession()

            // A receipt carrying another taxpayer's PIN is refused, never guessed —
            // see [Routes]. Routes are re-read periodically, so a client rostered
            // after the watcher started is served without a restart.
            val device = deviceIdForWatcher()

            var routes = runCatching { readRoutes(api) }.getOrElse { Routes(emptyMap(), null, null) }
            if (routes.isEmpty) {
                log("This machine is not rostered to file for any business, so it files nothing.")
            }

            val recipes = RecipeStore(File(home, "recipes"))
            // Runs before the first poll so receipts stranded in working/ by a crash re-enter the
            // queue ahead of new work.
            recoverInFlight()
            if (failedFolder() == null) {
                log("No FAILED folder configured — anything that cannot be dealt with is left in the IN folder.", "WARN")
            }

            var lastSweep = System.currentTimeMillis()
            var lastHousekeep = 0L
            val warned = mutableSetOf<String>()   // warn once per file or issuer

            while (true) {
                val now = System.currentTimeMillis()

                // The heartbeat runs on its own timer and does no network work, so it keeps
                // beating while the server is slow.
                if (now - lastHousekeep >= HOUSEKEEP_MS) {
                    lastHousekeep = now
                    beat()
                }

                // An unreachable server keeps the last routes known.
                if (now - lastSweep >= ROUTES_EVERY_MS) {
                    // A failed read keeps the previous routes instead of dropping to none, so a
                    // network blip does not stop filing.
                    val r = runCatching { readRoutes(api) }.getOrNull()
                    if (r != null) routes = r
                    // Parked receipts are only finished on this sweep, every 120 s, not every
                    // poll.
                    runCatching { finishAwaiting(api) }
                    lastSweep = now
                }

                val inDir = inFolder()
                if (routes.isEmpty || inDir == null) {
                    // waiting is zeroed so quiet() does not report queued work that this machine
                    // will never file.
                    waiting = 0   // nothing is stuck; filing is refused here by design
                    delay(POLL_MS); continue
                }

                // Only .pdf names, case-insensitively, oldest first, so receipts are filed in the
                // order they were printed.
                val files = inDir.listFiles { f -> f.isFile && f.name.lowercase().endsWith(".pdf") }
                    ?.sortedBy { it.lastModified() }
                    .orEmpty()
                // Set before handling, so quiet() stays false while any file in IN is being worked
                // through.
                waiting = files.size
                for (f in files) {
                    when (handle(f, api, recipes, device, warned, routes)) {
                        Outcome.DEALT_WITH -> lastFiled = System.currentTimeMillis()
                        Outcome.LEAVE -> {}
                        Outcome.BUSY -> {}
                    }
                }
                delay(POLL_MS)
            }
        }
    }

    /**
     * Which businesses this till may file for, by seller PIN, and as which
     * tenant.
     */
    internal class Routes(
        private val byPin: Map<String, Long?>,
        private val ownPin: String?,
        private val ownName: String?,
    ) {
        class Route(val actAs: Long?, val name: String, val mode: String)
        private val names = mutableMapOf<String, String>()
        private val modes = mutableMapOf<String, String>()

        val isEmpty get() = byPin.isEmpty()

        fun forPin(pin: String): Route? {
            val p = pin.trim().uppercase()
            /**
             * PINs are compared trimmed and upper-cased, as stored by readRoutes. A blank PIN
             * never matches.
             */
            if (p.isEmpty() || p !in byPin) return null
            /**
             * A PIN without a name falls back to itself, and a missing mode to empty, which finish
             * treats as not TEST.
             */
            return Route(byPin[p], names[p] ?: p, modes[p] ?: "")
        }

        fun refusal(pin: String): String = buildString {
            append("This receipt's seller PIN (").append(pin.ifBlank { "not printed" })
                .append(") does not match any business this till may file for.\n\n")
            when {
                byPin.isEmpty() && ownPin != null ->
                    append("This till files for ").append(ownName ?: "its own business")
                        .append(" (PIN ").append(ownPin).append(").\n\n")
                byPin.isNotEmpty() ->
                    append("It can file for: ").append(byPin.keys.sorted().joinToString(", ")).append(".\n\n")
            }
            append("Nothing has been sent. Filing a receipt under the wrong taxpayer's PIN cannot ")
            append("be undone once KRA signs it, so it is refused rather than guessed.")
        }

        /** For the log: what this till files for. */
        fun describe(): String =
            if (byPin.isEmpty()) "no business resolved — nothing can be filed"
            else byPin.entries.joinToString(", ") { "PIN ${it.key}" }

        fun withNames(n: Map<String, String>) = apply { names.putAll(n) }
        fun withModes(m: Map<String, String>) = apply { modes.putAll(m) }

        fun modesText(): String =
            if (modes.isEmpty()) "" else " · modes " + modes.entries.joinToString(", ") { "PIN ${it.key}: ${it.value}" }
    }

    /**
     * What this till may file: every client it is rostered for, or — when none
     * are returned — the business it was signed in for. Empty when neither
     * resolves. A server or network error is thrown, so callers keep the routes they had.
     */
    internal suspend fun readRoutes(api: TorvarixApi): Routes {
        val rostered = runCatching { api.clients() }.getOrElse { if (transient(it)) throw it else emptyList() }
        if (rostered.isNotEmpty()) {
            // Clients with a blank PIN are dropped. When two clients share a PIN, the later one
            // wins in each map.
            val r = Routes(
                rostered.filter { it.taxPin.isNotBlank() }
                    .associate { it.taxPin.trim().uppercase() to it.tenantId },
                ownPin = null, ownName = null,
            )
                .withNames(rostered.filter { it.taxPin.isNotBlank() }
                    .associate { it.taxPin.trim().uppercase() to it.name })
                .withModes(rostered.filter { it.taxPin.isNotBlank() }
                    .associate { it.taxPin.trim().uppercase() to it.mode })
            logRoutes(r)
            return r
        }
        // No rosters: this is an owner's own till. Resolve its business.
        val b = runCatching { api.business() }.getOrElse { if (transient(it)) throw it else null }
        val myPin = b?.taxPin?.trim()?.uppercase()
        // With no PIN resolved the routes are empty and nothing is filed. Routes are never built
        // from a guess.
        val r = if (myPin.isNullOrBlank()) Routes(emptyMap(), null, null)
        else Routes(mapOf(myPin to api.actTenant), myPin, b.name)
            .withNames(mapOf(myPin to b.name))
            .withModes(mapOf(myPin to b.mode))
        logRoutes(r)
        return r
    }

    /** Said when it changes, not every sweep. */
    private var lastRoutes: String? = null
    private fun logRoutes(r: Routes) {
        val now = r.describe() + r.modesText()
        // Compares the rendered text, so a mode change alone is also logged.
        if (now != lastRoutes) { log("Filing for: $now"); lastRoutes = now }
    }

    /**
     * Block until a session can be restored: with no session the watcher waits
     * for one to appear rather than exiting. Once signed in, the device is
     * registered.
     */
    internal suspend fun awaitSession(): TorvarixApi {
        var told = false
        while (true) {
            // A failed restore is told once, then retried every 30 s with the heartbeat still
            // beating.
            val api = runCatching { restoreSession() }.getOrElse { e ->
                if (!told) log("Saved session could not be used (${e.message}) — waiting for a sign-in.", "WARN")
                told = true
                null
            }
            if (api != null) {
                log("Signed in against ${api.baseUrl}${api.actTenant?.let { " acting for tenant $it" }.orEmpty()}")
                log(DeviceInfo.describe(deviceIdForWatcher(), "watcher"))
                runCatching { api.registerDevice(DeviceInfo.hello(deviceIdForWatcher(), "watcher")) }
                    .onFailure { log("device register failed: ${it.message}", "WARN") }
                return api
            }
            if (!told) {
                log("No saved session yet. Sign in once in the Rhino Torvarix window on this machine and filing starts on its own — the watcher is waiting.")
                told = true
            }
            beat()
            delay(30_000)
        }
    }

    /**
     * Files sitting in working/ were claimed and never finished. Put them back
     * in the IN folder, untagged, so they are read again. One with a reason
     * beside it was dealt with but could not be moved on, and stays.
     */
    internal fun recoverInFlight() {
        val orphans = working.listFiles { f ->
            f.isFile && f.extension.equals("pdf", true) && !File(working, "${f.nameWithoutExtension} - why.txt").exists()
        } ?: return
        if (orphans.isEmpty()) return
        val dest = inFolder()
        if (dest == null) {
            log(
                "${orphans.size} receipt(s) left in ${working.absolutePath} by a previous run, but no IN folder is set — leaving them there.",
                "WARN"
            )
            return
        }
        for (f in orphans) {
            // Passing null as the reason returns the file untagged, so it is read as new.
            moveReceipt(f, dest, null)
                .onSuccess { log("Recovered ${f.name} from a previous run — back in the queue.") }
                .onFailure { log("Could not recover ${f.name}: ${it.message}", "ERROR") }
        }
    }

    internal fun deviceIdForWatcher(): String {
        val f = File(home, "device")
        // The id is created once and reused, so restarts report the same device.
        if (f.exists()) return f.readText().trim()
        // Four characters from an alphabet without 0, O, 1 and I, easy to read aloud.
        val id = "till-" + (1..4).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
        f.writeText(id)
        return id
    }

    internal const val POLL_MS = 500L
    internal const val HOUSEKEEP_MS = 5_000L       // heartbeat: never network-bound
    internal const val RENEW_EVERY_MS = 1_200_000L
    internal const val ROUTES_EVERY_MS = 120_000L  // routes: picks up new rosters
    /** SIGN_ATTEMPTS x SIGN_WAIT_MS: wait up to 60 s for KRA's signature. */
    private const val SIGN_ATTEMPTS = 120
    private const val SIGN_WAIT_MS = 500L

    internal enum class Outcome {
        /** Moved (or otherwise dispatched) — nothing for the caller to keep. */
        DEALT_WITH,
        /** Left where it is for a person; not retried as new work. */
        LEAVE,
        /** Not ready or not claimable yet: retried on a later pass. */
        BUSY,
    }

    internal suspend fun handle(
        f: File, api: TorvarixApi, recipes: RecipeStore, device: String,
        warned: MutableSet<String>, routes: Routes,
    ): Outcome {
        // A file still being written is not a failure: give up on it only
        // after two minutes without a change.
        if (!looksComplete(f)) {
            // A file changed within the last 120 000 ms is assumed still being written by the POS
            // and retried. Only an older incomplete file is failed.
            if (System.currentTimeMillis() - f.lastModified() < 120_000) return Outcome.BUSY
            return failIt(f, "This file is not a complete PDF (${f.length()} bytes, no end-of-file marker " +
                "after two minutes): the print job that made it failed or was cut short. Print the receipt again from the POS.")
        }

        val document = runCatching { inspect(f) }.getOrElse {
            return failIt(f, "This file could not be read as a PDF receipt.\n\n${it.message}")
        }
        val (pin, soft) = issuerFingerprint(document.grid, document.extraction.hits)
        val key = issuerKey(pin, soft)
        val recipe = recipes.load(key)
        val mode = Folders.mode()

        if (recipe == null) {
            // The warned set is shared across passes. Adding the issuer key returns true only the
            // first time, so each unknown issuer is logged once per run, not every 500 ms.
            if (warned.add(key))
                log("${f.name}: no approved mapping for issuer $key — leaving it for a human ($mode). " +
                    "Approve one in Documents and the rest from this issuer will file themselves.")
            // The unchanged receipt is still printed, so the customer is not kept waiting while
            // the layout is unknown.
            printAsIs(f, "not a layout this till recognises")
            return Outcome.LEAVE
        }

        val mapped = applyRecipe(recipe, document.grid, document.extraction, document.pageWidth)
        val ident = mapped.hits.firstOrNull { it.role == Role.DOC_IDENT }?.value
        val words = document.words.joinToString(" ") { t -> t.text }
        val decision = filingDecision(ident, recipe.kindFor(ident), words, hasTax(mapped.hits))

        when (decision) {
            is Filing.Hold -> {
                // Only the first line of the reason goes into the print log. The full reason goes
                // to the log or the FAILED note.
                printAsIs(f, decision.why.lineSequence().first())
                // A hold that stays is left in IN and re-examined every pass. printAsIs keeps that
                // from reprinting, and the "hold:" key keeps it from relogging.
                return if (decision.stays) {
                    // Keyed by full path so two receipts with the same name in different folders
                    // are logged apart.
                    if (warned.add("hold:" + f.absolutePath)) {
                        log("${f.name}: held for a person — ${decision.why}")
                    }
                    Outcome.LEAVE
                } else failIt(f, decision.why)
            }

            is Filing.PrintOnly -> return printWithoutFiling(f, decision.why)
                .fold(
                    onSuccess = { message -> log(message); Outcome.DEALT_WITH },
                    onFailure = { e ->
                        // Retried every pass until the move succeeds.
                        if (warned.add("busy:" + f.absolutePath)) {
                            log("${f.name}: not filed; could not move it out of IN — ${e.message}", "WARN")
                        }
                        Outcome.BUSY
                    },
                )

            is Filing.File -> {}
        }

        // Verification comes before routing and claiming, so a receipt that does not reconcile
        // never leaves IN except to FAILED.
        val checked = verify(mapped.hits, linesFrom(document.grid, mapped.hits, mapped.lines))
        val failed = checked.filter { !it.holds }
        // An empty check list counts as a failure. Nothing verified is not the same as verified.
        if (checked.isEmpty() || failed.isNotEmpty()) {
            val detail = if (checked.isEmpty())
                "The approved mapping produced nothing to check against, so this receipt cannot be verified without a person looking at it."
            else
                "The approved mapping was applied, but this receipt does not reconcile:\n\n" +
                    failed.joinToString("\n") { c -> "  $c" } +
                    "\n\nIt has NOT been filed. Open it in Documents and check the mapping."
            printAsIs(f, "its figures do not reconcile")
            return failIt(f, detail)
        }

        // A seller PIN this till is not rostered for is refused, never filed
        // under another taxpayer.
        val route = routes.forPin(pin) ?: run {
            // The PIN check runs after the figures reconcile, so a refusal here is only about
            // whose receipt it is.
            printAsIs(f, "not a business this till files for")
            return failIt(f, routes.refusal(pin))
        }
        // The tenant is set on the shared api before any call that files, so the upload, confirm
        // and sale polls all act for the business the PIN routed to.
        api.actTenant = route.actAs

        // ── file it ──────────────────────────────────────────────────────────
        // Claim it first. Everything after this works from the claimed copy.
        val claimed = moveReceipt(f, working, null)
            .getOrElse {
                // Held open by the POS, or not there any more: try again soon.
                if (warned.add("busy:" + f.absolutePath)) log("${f.name}: could not claim it — ${it.message}", "WARN")
                return Outcome.BUSY
            }
        // Once claimed, the "busy" warning for this path may be logged again if the same name ever
        // lands and sticks later.
        warned.remove("busy:" + f.absolutePath)

        val bytes = runCatching { claimed.readBytes() }.getOrElse {
            failIt(claimed, "Could not read the file off disk: ${it.message}")
            return Outcome.DEALT_WITH
        }

        // The upload works from the claimed copy in working/, so a crash between claim and upload
        // leaves it there for recoverInFlight to return to IN on the next start.
        val sent = runCatching { api.uploadIngest(claimed.name, bytes, device) }
            .getOrElse {
                // Only a transient failure goes back to IN. Any other refusal is final and goes to
                // FAILED, so a receipt the server rejects is not uploaded every pass.
                if (transient(it)) {
                    // The server did not take it: back in the queue it goes.
                    log("${claimed.name}: server unreachable (${it.message}) — back in the queue.", "WARN")
                    // With no IN folder set, the claimed copy stays in working/ and is brought
                    // back by recoverInFlight once an IN folder exists.
                    inFolder()?.let { back -> moveReceipt(claimed, back, null) }
                } else failIt(claimed, "The server did not accept this receipt.\n\n${it.message}")
                // DEALT_WITH even when re-queued: the file has left the path the caller listed, so
                // there is nothing for this pass to keep.
                return Outcome.DEALT_WITH
            }

        // From here on the receipt is on the server, so every failure message says so, and a retry
        // would send it again.
        val filed = runCatching { api.confirmIngest(sent.id) }.getOrElse {
            failIt(claimed, "Uploaded to the server as document ${sent.id}, but not filed.\n\n${it.message}" +
                "\n\nFinish it on the web, or fix the receipt and read it again.")
            return Outcome.DEALT_WITH
        }
        val saleId = filed.saleId ?: run {
            failIt(claimed, "Uploaded to the server as document ${sent.id}, but it needs a decision on the web before it can be filed.")
            return Outcome.DEALT_WITH
        }

        // KRA signs some sales after the POST: poll for the signature a while.
        var signed: Sale? = null
        var tries = 0
        // Up to SIGN_ATTEMPTS polls with SIGN_WAIT_MS between misses: 120 × 500 ms = 60 s. A
        // failed poll counts as a miss, not an error.
        while (signed == null && tries < SIGN_ATTEMPTS) {
            val polled = runCatching { api.sale(saleId) }.getOrNull()
            // A sale counts as signed only with a non-blank receiptSignature. A blank string is
            // treated like null.
            if (!polled?.receiptSignature.isNullOrBlank()) signed = polled else delay(SIGN_WAIT_MS)
            tries++
        }
        val s = signed ?: run {
            // The sale is filed but not signed yet: print the receipt as it
            // stands and park it, with a note, until KRA signs.
            printAsIs(claimed, "KRA had not signed it yet")
            // With no OUT folder, or a failed move, parked is null and the receipt goes to FAILED
            // with an "already filed" warning instead.
            val parked = outFolder()?.let { out ->
                moveReceipt(claimed, File(out, AWAITING), null).getOrNull()
            }
            if (parked != null) {
                runCatching {
                    // The note is what finishAwaiting reads back as key=value lines. "act" is left
                    // empty when there is no tenant to act as, which reads back as null. If
                    // writing it fails, the parked receipt has no note and finishAwaiting skips
                    // it.
                    awaitingNote(parked).writeText(
                        "sale=$saleId\nact=${route.actAs ?: ""}\nbusiness=${route.name}\nmode=${route.mode}\n"
                    )
                }
                log(
                    "${claimed.name}: filed as sale $saleId; KRA has not signed it yet — printed unchanged and waiting in ${parked.parentFile.absolutePath}. Its signed copy goes to OUT when KRA signs.",
                    "WARN",
                )
                return Outcome.DEALT_WITH
            }
            // SIGN_ATTEMPTS / 2 gives seconds only because SIGN_WAIT_MS is 500. Changing either
            // constant changes what this message means.
            failIt(claimed, "Filed as sale $saleId, but KRA had not signed it after ${SIGN_ATTEMPTS / 2} seconds.\n\n" +
                "IT IS ALREADY FILED — do not send it again. The signed copy can be printed from the web once KRA responds.")
            return Outcome.DEALT_WITH
        }
        // print = true: on this path the customer has not yet been given a copy.
        return finish(claimed, saleId, s, route.name, route.mode, true)
    }

    /**
     * Move a signed receipt to OUT, write its signed copy and record, and
     * print it if asked.
     *
     * [print]: false when the customer already had the unchanged receipt.
     */
    private fun finish(claimed: File, sale: Long, signed: Sale, businessName: String, businessMode: String, print: Boolean): Outcome {
        val out = outFolder()
            ?: run {
                failIt(claimed, "Filed and signed (${signed.receiptSignature}), but no OUT folder is set on " +
                    "this machine, so the signed copy could not be saved.\n\nIT IS ALREADY FILED — do not send " +
                    "it again. Choose an OUT folder in Documents.")
                return Outcome.DEALT_WITH
            }
        // If the move to OUT fails, the receipt goes to FAILED still marked as already filed.
        return moveReceipt(claimed, out, null)
            .map { original ->
                // The torvaRix URL when KRA gave one, the offline URL otherwise.
                val qr = signed.torvarixUrl?.takeIf { it.isNotBlank() } ?: signed.offlineUrl
                // Only mode "TEST" watermarks. Any other or empty mode does not.
                val watermark = if (businessMode == "TEST") "TEST" else null
                val paperSize = Folders.paperSize().ifBlank { null }
                val pdf = runCatching {
                    SignedPdf.write(original, signed, qr, out, watermark, paperSize)
                }
                // Record failures are ignored. The filed sale matters more than its record.
                runCatching { SignedPdf.writeRecord(original, signed, qr, businessName, pdf.getOrNull()) }
                pdf.exceptionOrNull()?.let {
                    log("${original.name}: FILED as sale $sale, signed ${signed.receiptSignature}, but the signed copy could not be written: ${it.message}", "ERROR")
                }
                val printed = if (!print) "signed copy in OUT (the customer had the unchanged receipt)"
                    else runCatching { Printing.autoPrintIfWanted(pdf.getOrNull(), signed.receiptSignature) }
                        .getOrElse { "could not print: ${it.message}" }
                log("${original.name}: filed as sale $sale, signed ${signed.receiptSignature} — ${pdf.getOrNull()?.name ?: "no signed copy"} in ${out.absolutePath}${printed?.let { ", $it" }.orEmpty()}")
                Outcome.DEALT_WITH
            }
            .getOrElse { e ->
                failIt(claimed, "Filed and signed (${signed.receiptSignature}), but the receipt could not be " +
                    "moved to the OUT folder: ${e.message}\n\nIT IS ALREADY FILED — do not send it again.")
                Outcome.DEALT_WITH
            }
    }

    /**
     * A PDF still being written has no end-of-file marker in its last
     * kilobyte. A file that cannot be opened counts as complete, so the
     * reader reports it.
     */
    private fun looksComplete(f: File): Boolean = runCatching {
        // Reads at most the last 1024 bytes. A file shorter than 5 bytes cannot hold "%%EOF" and
        // is treated as unfinished.
        RandomAccessFile(f, "r").use { raf ->
            val n = minOf(1024L, raf.length()).toInt()
            if (n < 5) false
            else {
                val buf = ByteArray(n)
                raf.seek(raf.length() - n)
                raf.readFully(buf)
                // ISO-8859-1 maps every byte to one char, so the marker is found in binary data
                // without decoding errors.
                String(buf, Charsets.ISO_8859_1).contains("%%EOF")
            }
        }
    }.getOrDefault(true)

    /** The partner of a parked receipt: where we note the sale to finish it with. */
    private fun awaitingNote(pdf: File) = File(pdf.parentFile, "${pdf.nameWithoutExtension} - sale.txt")

    /**
     * Sales filed but held for KRA's signature: finish the ones now signed,
     * and fail the ones KRA refused.
     */
    internal suspend fun finishAwaiting(api: TorvarixApi) {
        val base = outFolder() ?: return
        val dir = File(base, AWAITING)
        val pending = dir.listFiles { f -> f.isFile && f.name.lowercase().endsWith(".pdf") } ?: return
        for (pdf in pending) {
            val note = awaitingNote(pdf)
            val fields = runCatching {
                note.readLines().mapNotNull { line ->
                    line.split("=", limit = 2).takeIf { it.size == 2 }
                }.associate { it[0].trim() to it[1].trim() }
            }.getOrNull() ?: continue
            val sale = fields["sale"]?.toLongOrNull() ?: continue
            val asTenant = fields["act"]?.toLongOrNull()
            // Read as the tenant recorded when parked, not the tenant last set on the shared api.
            val current = runCatching { api.sale(sale, asTenant) }.getOrNull() ?: continue
            when {
                // A signature settles it even if the status also changed. The signed copy is
                // written without printing because the customer already had the unchanged one.
                !current.receiptSignature.isNullOrBlank() -> {
                    // The note goes only once the signed receipt has been dealt with.
                    if (finish(pdf, sale, current, fields["business"].orEmpty(), fields["mode"].orEmpty(), print = false) == Outcome.DEALT_WITH) note.delete()
                }
                // Any other status leaves the receipt parked and is asked about again at the next
                // sweep.
                current.status == "FAILED" -> {
                    if (failIt(pdf, "Filed as sale $sale, but KRA refused it. See the sale on the web for the reason.") == Outcome.DEALT_WITH) note.delete()
                }
            }
        }
    }

    // ── mechanics ─────────────────────────────────────────────────────────────

    private const val AWAITING = "awaiting KRA"

    /**
     * Print a receipt unchanged for the customer, once: a private copy is kept
     * under OUT, named by a hash of its bytes, so the same receipt is not
     * printed again.
     */
    private fun printAsIs(f: File, why: String) {
        // Opt-in.
        if (!Printing.autoPrint()) return
        val dest = outFolder() ?: return
        val dir = File(dest, "printed, not filed")
        val bytes = runCatching { f.readBytes() }.getOrNull() ?: return
        // The tag is the first 6 bytes of the SHA-256, 12 hex chars. For example bytes 0x0a,0xff,…
        // give "0aff…". The same bytes under the same name map to the same copy, which stops a
        // reprint.
        val tag = MessageDigest.getInstance("SHA-256").digest(bytes)
            .take(6).joinToString("") { b -> "%02x".format(b) }
        val copy = File(dir, "$tag ${f.name}")
        // The copy is skipped only once Printing records it printed. A copy written but not
        // printed is printed again next time.
        if (copy.isFile && Printing.printedAt(copy) != null) return
        val printed = runCatching {
            dir.mkdirs()
            // The copy is not rewritten when it exists, so a retry prints the bytes first seen
            // under that tag.
            if (!copy.isFile) copy.writeBytes(bytes)
            Printing.print(copy).getOrThrow()
        }
        log("${f.name}: printed unchanged for the customer ($why) — " +
            printed.fold({ "on $it" }, { "could not print: ${it.message}" }),
            if (printed.isSuccess) "INFO" else "WARN")
    }

    /**
     * An upload failure worth retrying: a server error, rate limiting, or the
     * network.
     */
    private fun transient(e: Throwable): Boolean =
        if (e is ApiException)
            /**
             * API errors: 5xx and 429 are retried, and any other status is final.
             */
            e.status >= 500 || e.status == 429
        else generateSequence(e) { it.cause }.any {
            it is UnknownHostException || it is ConnectException || it is SocketTimeoutException || it is IOException
        }

    private fun failIt(f: File, why: String): Outcome {
        val dest = failedFolder()
            ?: run {
                log("${f.name}: $why (no FAILED folder set — leaving it where it is)", "WARN")
                return leave(f, why)
            }
        // The reason travels with the file into FAILED so a person sees why.
        return moveReceipt(f, dest, why)
            .map { log("${f.name}: moved to FAILED — ${why.lineSequence().first()}", "WARN"); Outcome.DEALT_WITH }
            .getOrElse {
                // Could not even move it: it stays where it is.
                log("${f.name}: could not move to FAILED — ${it.message}", "ERROR")
                // LEAVE when the move fails, so the caller does not count it as filed.
                leave(f, why)
            }
    }

    /** A claimed copy left in working/ keeps its reason beside it, so it is not read again as new. */
    private fun leave(f: File, why: String): Outcome {
        if (f.parentFile == working) runCatching { File(working, "${f.nameWithoutExtension} - why.txt").writeText("${why.trimEnd()}\n") }
        return Outcome.LEAVE
    }
}
