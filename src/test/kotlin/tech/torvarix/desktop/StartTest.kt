/*
 * Tests the desktop start-up path against a stub gateway: closing the window when there is no
 * tray, signing in and restoring the session at the next start, a refused sign-in, acting for a
 * client tenant, and choosing the till mode. The companion points the home property and the folder
 * root at one temporary directory and starts the gateway before any test, then closes the gateway
 * after all of them. Every test in the class shares that directory and gateway, so sessions and
 * settings saved by one test stay on disk for the others.
 */
package tech.torvarix.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.window.ApplicationScope
import java.nio.file.Files
import kotlin.test.*
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import tech.torvarix.StubGateway
import tech.torvarix.core.ApiException
import tech.torvarix.core.AuthController
import tech.torvarix.core.Business
import tech.torvarix.core.EmailAddress
import tech.torvarix.core.Item
import tech.torvarix.core.Me
import tech.torvarix.core.SessionStore
import tech.torvarix.core.restoreSession

/** The start of the program: window and tray, sign-in, acting for a client, till mode. */
class StartTest {
    companion object {
        private lateinit var gateway: StubGateway
        /**
         * Each sign-in builds its device hello under the till name "till-TEST", the same name used
         * for registration and the mode check below.
         */
        private val signIn = AuthController { DeviceInfo.hello("till-TEST", "app") }

        @BeforeClass @JvmStatic fun start() {
            val home = Files.createTempDirectory("start-test").toFile()
            System.setProperty("torvarix.home", home.path)
            Folders.setRoot(home.resolve("root"))     // else the log goes under the user's home
            gateway = StubGateway()
        }

        @AfterClass @JvmStatic fun stop() = gateway.close()
    }

    @Test fun closingTheWindowWithNoTrayExits() {
        assertNull(trayIcon)                      // no system tray here
        var exited = false
        val visible = mutableStateOf(true)
        // The scope's exit is replaced by a flag so the test process keeps running;
        // TrayToggleOrExit returns a handler that the trailing () calls at once, and with no tray
        // it exits instead of hiding the window.
        TrayToggleOrExit(object : ApplicationScope { override fun exitApplication() { exited = true } }, visible)()
        assertTrue(exited)
    }

    @Test fun signedInAgainAtTheNextStart() = runBlocking {
        // The stub gateway gives the owner account one business with 2 stock items.
        val first = signIn.signIn(gateway.url, "owner@example.com", "secret123")
        assertEquals("Demo Traders", first.business?.name)
        assertEquals(2, first.stock.size)
        // Registration must succeed here, because the restore below runs with no password and
        // relies on what this sign-in left on disk.
        assertTrue(DeviceRegistrar(first.api, "till-TEST").register().isSuccess)
        // The next start: no password asked.
        val api = assertNotNull(restoreSession())
        assertEquals(gateway.url, api.baseUrl)
        assertEquals("owner@example.com", loadMe(api)?.email)
        assertEquals("Demo Traders", loadBusiness(api)?.name)
    }

    @Test fun aRefusedSignInSaysWhy() = runBlocking {
        // An address with no dot after the @ fails the local check before any request is sent.
        assertFalse(EmailAddress.isValid("owner@example"))
        // The refusal comes back as an ApiException whose message is the text shown to the user.
        val e = assertFailsWith<ApiException> { signIn.signIn(gateway.url, "owner@example.com", "wrong") }
        assertEquals("Wrong e-mail or password.", e.message)
    }

    @Test fun actingForAClientIsKeptAndAnnounced() = runBlocking {
        val r = signIn.signIn(gateway.url, "agent@example.com", "secret123")
        assertEquals(listOf(101L, 102L), r.clients.map { it.tenantId })
        val acting = mutableStateOf<Long?>(null)
        val me = mutableStateOf<Me?>(r.user)
        val business = mutableStateOf<Business?>(r.business)
        val items = mutableStateOf<List<Item>>(r.stock)
        val banner = mutableStateOf<String?>(null)
        // applyActingTenant switches the API to tenant 101, then refills the business, stock and
        // banner holders in place with that client's data.
        applyActingTenant(r.api, 101L, acting, me, business, items, banner)
        assertEquals(101L, r.api.actTenant)
        assertEquals("Mombasa Hardware", business.value?.name)
        assertEquals(listOf("Cement 50kg", "Nails 1kg"), items.value.map { it.name })
        assertEquals("Now acting as Mombasa Hardware — uploads land under this business", banner.value)
        // The chosen tenant is written to the session store, so a later restore acts for the same
        // client.
        assertEquals(101L, SessionStore.load()?.actTenant)
        assertEquals(101L, restoreSession()?.actTenant)
    }

    @Test fun theTillModePickIsKeptAndSent() {
        val open = mutableStateOf(true)
        // Calling the click handler saves PRODUCTION through the given lambda and closes the
        // picker.
        ModePickerProductionClick({ Folders.setMode(it) }, open)()
        assertFalse(open.value)
        assertEquals(TillMode.PRODUCTION, Folders.mode())
        assertEquals("PRODUCTION", DeviceInfo.hello("till-TEST", "app")["mode"])   // the device hello carries it
    }
}
