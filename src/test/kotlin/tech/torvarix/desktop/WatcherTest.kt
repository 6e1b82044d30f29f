/*
 * Tests how Watcher deals with receipt PDFs dropped into IN: reading them with an approved recipe,
 * getting a signature from a stub gateway, and filing the result in OUT, FAILED or a folder of
 * sales still awaiting a signature. It also covers routes read from an unreachable server, the
 * single-watcher lock, rolling the log file, and shipping the log in chunks. The companion points
 * home and root at a temporary directory, turns off printing, and starts two gateways, one that
 * signs at once and one that signs only after the watcher has stopped polling. Most tests sign in,
 * write a receipt along with its recipe, and then pass it to Watcher.handle.
 */
package tech.torvarix.desktop

import java.io.File
import java.nio.file.Files
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import tech.torvarix.StubGateway
import tech.torvarix.receiptPdf
import tech.torvarix.core.TorvarixApi
import tech.torvarix.core.pdf.RecipeStore
import tech.torvarix.core.pdf.identifierKey
import tech.torvarix.core.pdf.inspect
import tech.torvarix.core.pdf.recipeFrom

class WatcherTest {
    companion object {
        private lateinit var gateway: StubGateway      // signs a sale on its 2nd poll
        private lateinit var lateGateway: StubGateway  // signs only after the watcher's 120 polls
        private lateinit var recipes: RecipeStore

        @BeforeClass @JvmStatic fun start() {
            val tmp = Files.createTempDirectory("watcher-test").toFile()
            System.setProperty("torvarix.home", File(tmp, "home").path)
            Folders.setRoot(File(tmp, "root"))
            Printing.autoPrint(); Printing.setAutoPrint(false)   // no paper from tests
            // Recipes are saved to and read from a recipes folder under Watcher.home.
            recipes = RecipeStore(File(Watcher.home, "recipes"))
            gateway = StubGateway()
            // 121 is one more than the watcher's 120 polls, so every sale sent to this gateway is
            // still unsigned when the watcher stops asking.
            lateGateway = StubGateway(signAfterPolls = 121)
        }

        @AfterClass @JvmStatic fun stop() { gateway.close(); lateGateway.close() }
    }

    /** Watcher's waits pass at once, so 120 signature polls take no minute. */
    @OptIn(InternalCoroutinesApi::class)
    private object NoWait : CoroutineDispatcher(), Delay {
        /**
         * Work still runs on the IO pool, but each delay resumes at once, so the watcher's poll
         * waits take no time.
         */
        override fun dispatch(context: CoroutineContext, block: Runnable) = Dispatchers.IO.dispatch(context, block)
        override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) =
            continuation.resume(Unit)
    }

    /**
     * Every test signs in as the owner before it calls the watcher.
     */
    private suspend fun signedIn(url: String) = TorvarixApi(url).also { it.login("owner@example.com", "secret123") }

    /** A settled till receipt in IN from seller [pin], with an approved recipe for its issuer. */
    private fun receipt(name: String, pin: String): File {
        val f = receiptPdf(File(inFolder(), "$name.pdf"), pin)
        val d = inspect(f)
        // The recipe is built from this same PDF's layout and marked approved, and its "FINAL
        // RECEIPT" heading is mapped to the RECEIPT type.
        recipes.save(recipeFrom(d.grid, d.extraction.hits, d.extraction.lines, d.pageWidth, "test", "2026-01-01T00:00:00Z",
            f.name, true, docTypes = mapOf(identifierKey("FINAL RECEIPT") to "RECEIPT")))
        return f
    }

    private suspend fun handle(f: File, api: TorvarixApi) =
        Watcher.handle(f, api, recipes, "till-TEST", mutableSetOf(), Watcher.readRoutes(api))

    @Test fun aReceiptWithAnApprovedRecipeIsFiledSignedAndRecordedInOut() = runBlocking {
        val api = signedIn(gateway.url)
        val f = receipt("sale-1001", "P051234567A")
        assertEquals(Watcher.Outcome.DEALT_WITH, handle(f, api))
        val out = outFolder()!!
        // A handled receipt leaves IN, while OUT gets the original, a signed copy and a note that
        // records the signature.
        assertFalse(f.exists())
        assertTrue(File(out, "sale-1001.pdf").isFile)
        assertTrue(File(out, "sale-1001 - signed.pdf").isFile)
        assertTrue(File(out, "sale-1001 - filed.txt").readText().contains("Receipt signature:"))
    }

    @Test fun aForeignSellerPinIsRefusedIntoFailedWithWhy() = runBlocking {
        val api = signedIn(gateway.url)
        // A refused sale still counts as DEALT_WITH; the refusal shows up in FAILED, along with a
        // note that gives the reason.
        assertEquals(Watcher.Outcome.DEALT_WITH, handle(receipt("sale-2001", "P059999999Z"), api))
        assertTrue(File(failedFolder(), "sale-2001.pdf").isFile)
        val why = File(failedFolder(), "sale-2001 - why.txt").readText()
        assertTrue("P059999999Z" in why && "does not match any business" in why, why)
    }

    @Test fun aFiledReceiptThatCannotLeaveWorkingIsNotQueuedAgain() = runBlocking {
        val api = signedIn(gateway.url)
        val f = receipt("sale-4001", "P051234567A")
        val blocked = listOf(outFolder()!!, failedFolder()!!)
        // Each folder is swapped for an empty file of the same name, and the finally block puts
        // the directories back so that later tests can file again.
        blocked.forEach { it.deleteRecursively(); it.writeText("") }   // neither folder can take a file
        try {
            assertEquals(Watcher.Outcome.DEALT_WITH, handle(f, api))
            Watcher.recoverInFlight()
            assertFalse(f.exists(), "a receipt already filed must not go back to IN")
        } finally {
            blocked.forEach { it.delete(); it.mkdirs() }
        }
    }

    @Test fun routesAreNotReadAsNoneWhenTheServerCannotBeReached() = runBlocking<Unit> {
        // The call must throw, not return an empty set of routes.
        assertFails { Watcher.readRoutes(TorvarixApi("http://127.0.0.1:9")) }   // nothing listens there
    }

    @Test fun aLateSignatureIsParkedThenFinishedOnTheNextSweep() = runBlocking {
        val api = signedIn(lateGateway.url)
        // Under NoWait the 120 polls run without delay and then give up, so the sale is parked
        // instead of signed.
        assertEquals(Watcher.Outcome.DEALT_WITH, withContext(NoWait) { handle(receipt("sale-3001", "P051234567A"), api) })
        val parked = File(outFolder(), "awaiting KRA/sale-3001.pdf")
        assertTrue(parked.isFile)
        assertTrue(File(parked.parentFile, "sale-3001 - sale.txt").readText().startsWith("sale="))
        // The next sweep gets the late signature, writes the signed PDF to OUT, and removes the
        // parked PDF and its note.
        Watcher.finishAwaiting(api)
        assertFalse(parked.exists())
        assertFalse(File(parked.parentFile, "sale-3001 - sale.txt").exists())
        assertTrue(File(outFolder(), "sale-3001 - signed.pdf").isFile)
    }

    @Test fun aSecondWatcherLeavesTheMachineToTheFirst() = runBlocking {
        // This test takes the lock itself, so runWatcher finds it already held; the timeout fails
        // the test if it waits for a session instead.
        assertTrue(Watcher.takeLock())
        withTimeout(10_000) { runWatcher() }   // returns at once instead of waiting for a session
    }

    @Test fun aLogOverTwoMegabytesRollsToDotOneWhenOpened() {
        val log = Diagnostics.logFile
        // 250,000 lines of 9 bytes make 2,250,000 bytes, which is over the 2,000,000 limit.
        log.writeText("old line\n".repeat(250_000))
        val (out, err) = System.out to System.err
        try {
            // install rolls the old log to ".1" and sends System.out and System.err into the new
            // log, so the finally block puts both streams back.
            Diagnostics.install()
            println("fresh line")
        } finally {
            System.setOut(out); System.setErr(err)
        }
        assertTrue(File(log.parentFile, log.name + ".1").length() > 2_000_000)
        assertTrue(log.length() < 10_000 && log.readText().contains("fresh line"))
    }

    @Test fun logShipperSendsOneChunkAtATimeAndMovesOnOnlyWhenSent() = runBlocking {
        val prefs = FilePreferences.root.node("tech/torvarix/inspector")
        Diagnostics.logFile.writeText("x".repeat(250_000))
        // When the send fails, the saved offset for the source named "test" stays at 0.
        LogShipper.shipOnce(TorvarixApi("http://127.0.0.1:9"), "till-TEST", "test")   // nothing listens there
        assertEquals(0L, prefs.getLong("logShipped.test.offset", 0L))
        val api = signedIn(gateway.url)
        // The first successful send covers only the first 200,000 of the 250,000 bytes, and the
        // next call sends the remaining 50,000.
        LogShipper.shipOnce(api, "till-TEST", "test")
        assertEquals(200_000L, prefs.getLong("logShipped.test.offset", 0L))
        LogShipper.shipOnce(api, "till-TEST", "test")
        assertEquals(250_000L, prefs.getLong("logShipped.test.offset", 0L))
    }
}
