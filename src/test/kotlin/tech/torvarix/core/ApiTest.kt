/*
 * Exercises TorvarixApi and the offline queue against one StubGateway process shared by the whole
 * class: start launches it before any test with one-second access tokens, and stop destroys it.
 * Tests that need a session sign in a fresh TorvarixApi through signedIn, so no two tests share a
 * token. The temp directory dir holds the receipt PDFs and the SQLite queue file. The queue test
 * moves SqliteStore rows through QueueDrainer and ReceiptPoller until each row ends SIGNED or
 * REJECTED, then checks how an unreachable server is reported.
 */
package tech.torvarix.core

import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import tech.torvarix.StubGateway
import tech.torvarix.receiptPdf

/** The core calls against the gateway stand-in. */
class ApiTest {
    companion object {
        private lateinit var gateway: StubGateway

        /**
         * The one-second token lifetime lets a 1.5 s sleep push a session past expiry.
         * signAfterPolls is passed on as --sign-after, which is why the queue test keeps calling
         * drainOnce until nothing is waiting.
         */
        @BeforeClass @JvmStatic fun start() { gateway = StubGateway(tokenTtlSeconds = 1, signAfterPolls = 2) }
        @AfterClass @JvmStatic fun stop() = gateway.close()
    }

    /**
     * JUnit 4 builds a new ApiTest for each test method, so each test gets its own temp directory
     * and queue.db starts empty.
     */
    private val dir = Files.createTempDirectory("api").toFile()

    /**
     * Returns the api only after login has finished, so every call made on it already carries a
     * token.
     */
    private suspend fun signedIn(email: String = "owner@example.com") =
        TorvarixApi(gateway.url).also { it.login(email, "secret123") }

    /**
     * Builds the JSON body of a two-line sale: 2 × 250.00 + 1 × 150.00 = 650.00, the total the
     * queue test enqueues beside it. A non-null tin goes into customerTin, and the queue test
     * passes a malformed one to get a rejection.
     */
    private fun sale(number: String, tin: String? = null) = Json.encodeToString(
        SaleIn(number, "till-TEST", "2026-12-01T10:00:00Z", customerTin = tin,
            lines = listOf(SaleLineIn(1, "2", "250.00"), SaleLineIn(2, "1", "150.00"))),
    )

    @Test
    fun everyEndpointAnswersForASignedInAccount() = runBlocking<Unit> {
        val api = signedIn("agent@example.com")
        assertEquals("agent@example.com", api.me().email)
        assertEquals("Ledgerline Agency", api.business().name)
        assertEquals(listOf(101L, 102L), api.clients().map { it.tenantId })
        // Setting actTenant makes later calls act for client 101, so business() now returns that
        // client's tax PIN rather than the agency's.
        api.actTenant = 101
        assertEquals("P051111111B", api.business().taxPin)
        assertEquals(listOf("Cement 50kg", "Nails 1kg"), api.items().map { it.name })
        api.registerDevice(mapOf("device_id" to "till-TEST", "mode" to "TRAINING"))
        api.uploadDeviceLog("till-TEST", "app", "started\n")
        api.putRecipe("P051111111B--Soft", "{}")
        val up = api.uploadIngest("r-1.pdf", receiptPdf(dir.resolve("r-1.pdf")).readBytes(), "till-TEST")
        val filed = api.confirmIngest(up.id)
        val saleId = assertNotNull(filed.saleId)
        assertEquals("1160.00", api.sale(saleId).totalAmount, "the confirm reads the PDF's own Grand Total")
        // Asking for the same sale while acting as client 102 is expected to fail with 404,
        // because the sale belongs to tenant 101.
        assertFailsWith<ApiException> { api.sale(saleId, actAs = 102) }.also { assertEquals(404, it.status) }
        api.addKey(101, "TEST", "sk_test_12345678")
        // The masked form keeps only the last four characters of the key.
        assertEquals("sk_…5678", api.adminKeys().first { it.businessId == 101L }.keys!!.single().masked)
        api.setBusinessMode(101, "LIVE")
        assertEquals("LIVE", api.clients().first { it.tenantId == 101L }.mode)
    }

    @Test
    fun refusalsAndAnExpiredTokenAreHandled() = runBlocking<Unit> {
        val refused = assertFailsWith<ApiException> { TorvarixApi(gateway.url).login("owner@example.com", "wrong") }
        assertEquals(401 to "Wrong e-mail or password.", refused.status to refused.message)
        val api = signedIn()
        val first = api.token
        // Sleeping past the one-second lifetime makes the next call meet an expired access token.
        Thread.sleep(1_500)
        assertEquals("owner@example.com", api.me().email, "an expired access token is renewed once and replayed")
        assertNotEquals(first, api.token)
        // The second post of the same invoice number is the one expected to fail, so the first
        // post must succeed.
        val bad = assertFailsWith<ApiException> { api.postSaleJson(sale("dup")); api.postSaleJson(sale("dup")) }
        assertEquals(422, bad.status)
        assertTrue(bad.message!!.isNotBlank())
        // A fresh api has never logged in and has no refresh token, so renew is refused with 401.
        assertFailsWith<ApiException> { TorvarixApi(gateway.url).renew() }.also { assertEquals(401, it.status) }
    }

    @Test
    fun aRotatedRefreshTokenRenewsTheAccessTokenAgain() = runBlocking<Unit> {
        // This test uses its own gateway, which rotates the refresh token on each renewal. Two
        // expiries in a row check that the replaced refresh token is the one used the second time.
        StubGateway(tokenTtlSeconds = 1, rotateRefresh = true).use { rotating ->
            val api = TorvarixApi(rotating.url).also { it.login("owner@example.com", "secret123") }
            repeat(2) {
                Thread.sleep(1_500)
                assertEquals("owner@example.com", api.me().email, "renewal ${it + 1}")
            }
        }
    }

    @Test
    fun theOfflineQueueDrainsToSignedAndRejected() = runBlocking<Unit> {
        val api = signedIn()
        val store = SqliteStore(dir.resolve("queue.db").path)
        val good = store.enqueue("INV-1", sale("INV-1"), "650.00", "")
        val failing = store.enqueue("INV-2", sale("INV-2", tin = "not-a-pin"), "650.00", "")
        val drainer = QueueDrainer(store, ApiUplink(api))
        // The first pass uploads both rows. Neither is signed yet, because the gateway signs only
        // after polling.
        assertEquals(2, drainer.drainOnce().accepted)
        var result = drainer.drainOnce()
        // Drains until no row is waiting, whether the row ended signed or rejected.
        while (result.stillWaiting > 0) result = drainer.drainOnce()
        val rows = store.all().associateBy { it.localId }
        assertEquals(QueueState.SIGNED, rows.getValue(good).state)
        assertNotNull(rows.getValue(good).signature)
        assertTrue(rows.getValue(good).qrTarget!!.contains("/verify/"))
        assertEquals(QueueState.REJECTED, rows.getValue(failing).state)
        // withTimeout bounds the poll at ten seconds. Even the rejected row resolves, with the
        // sale status FAILED.
        val refused = withTimeout(10_000) { ReceiptPoller(api, store).pollUntilSigned(rows.getValue(failing), intervalMs = 10) }
        assertEquals("FAILED", assertNotNull(refused).sale.status)

        val polled = store.enqueue("INV-3", sale("INV-3"), "650.00", "")
        drainer.drainOnce()
        // INV-3 is drained once and then polled, and the poller writes the signed QR target back
        // into the stored row.
        val view = ReceiptPoller(api, store).pollUntilSigned(store.all().first { it.localId == polled }, intervalMs = 10)
        assertTrue(assertNotNull(view).signed)
        assertEquals(view.qrTarget, store.all().first { it.localId == polled }.qrTarget)

        // Nothing is expected to answer at this address, so the drain reports offline and INV-4
        // gets no server id.
        val offline = QueueDrainer(store, ApiUplink(TorvarixApi("http://127.0.0.1:9"))).let {
            store.enqueue("INV-4", sale("INV-4"), "650.00", ""); it.drainOnce()
        }
        assertTrue(offline.offline, "an unreachable server counts as offline")
        assertNull(store.all().first { it.traderInvoiceNumber == "INV-4" }.serverId)
        store.close()
    }
}
