package tech.torvarix.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import tech.torvarix.core.AuthController
import tech.torvarix.core.Business
import tech.torvarix.core.ClientRow
import tech.torvarix.core.EmailAddress
import tech.torvarix.core.Item
import tech.torvarix.core.Me
import tech.torvarix.core.Org
import tech.torvarix.core.OrgScope
import tech.torvarix.core.Server
import tech.torvarix.core.TorvarixApi
import tech.torvarix.core.restoreSession
import tech.torvarix.ui.Tone

/** The App: sign-in (or the saved session, restored at start), then the business, the till mode, Documents and Printer. */
@Composable
fun App() {
    // Tied to this composition; coroutines launched from sign-in are cancelled when App leaves.
    val scope = rememberCoroutineScope()
    // Computed once and kept across recompositions, so registration and sign-in use the same id.
    val deviceId = remember { Watcher.deviceIdForWatcher() }
    // The torvarix.server system property overrides the default. A blank value disables sign-in.
    val server = remember { System.getProperty("torvarix.server") ?: Server.DEFAULT_URL }
    // Null means signed out. It decides whether SignIn or MainScreen is shown.
    val api = remember { mutableStateOf<TorvarixApi?>(null) }
    val me = remember { mutableStateOf<Me?>(null) }
    val business = remember { mutableStateOf<Business?>(null) }
    val items = remember { mutableStateOf(emptyList<Item>()) }
    val clients = remember { mutableStateOf(emptyList<ClientRow>()) }
    // Null means acting for the user's own business.
    val actingTenant = remember { mutableStateOf<Long?>(null) }
    val banner = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Starts true, so the sign-in button stays disabled until the saved-session attempt finishes.
    val busy = remember { mutableStateOf(true) }

    // At start: the saved session signs in without asking.
    LaunchedEffect(Unit) {
        // A null result means there is no saved session, and the sign-in form is shown.
        runCatching { restoreSession() }
            .onSuccess { restored ->
                if (restored != null) {
                    val t = restored.actTenant
                    if (t != null) {
                        // A restored acting tenant is re-applied, so me, business, items and the
                        // banner reflect that tenant.
                        applyActingTenant(restored, t, actingTenant, me, business, items, banner)
                    } else {
                        me.value = loadMe(restored); business.value = loadBusiness(restored); items.value = loadItems(restored)
                    }
                    // Clients are loaded for both the acting and own-business paths.
                    clients.value = fetchClients(restored)
                    // Set after the data loads above, so MainScreen first appears with them filled
                    // in.
                    api.value = restored
                    // Registration happens only once a session exists.
                    DeviceRegistrar(restored, deviceId).register()
                }
            }
            .onFailure { error.value = it.message ?: it.toString() }
        // Cleared after success, failure, or no saved session alike.
        busy.value = false
    }

    val signedIn = api.value
    if (signedIn == null) {
        SignIn(server, busy, error) { email, password ->
            busy.value = true
            error.value = null
            scope.launch {
                // The hello callback is passed in so AuthController can describe this device as
                // the "app" client.
                runCatching { AuthController { DeviceInfo.hello(deviceId, "app") }.signIn(server, email, password) }
                    .onSuccess { r ->
                        me.value = r.user; business.value = r.business; items.value = r.stock; clients.value = r.clients
                        // A fresh sign-in starts as the user's own business, with no banner.
                        actingTenant.value = null; banner.value = null
                        api.value = r.api
                        DeviceRegistrar(r.api, deviceId).register()
                    }
                    .onFailure { error.value = it.message ?: it.toString() }
                // Runs after either outcome, so the button re-enables after a failed sign-in.
                busy.value = false
            }
        }
    } else {
        // Switching tenant runs in the background; MainScreen recomposes when the state values
        // change.
        MainScreen(signedIn, deviceId, business.value, clients.value, actingTenant.value, banner.value) { t ->
            scope.launch { applyActingTenant(signedIn, t, actingTenant, me, business, items, banner) }
        }
    }
}

@Composable
private fun SignIn(
    server: String,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    signIn: (email: String, password: String) -> Unit,
) {
    // The form's text lives only while SignIn is shown and is lost once sign-in succeeds.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier.width(360.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Rhino Torvarix", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            Text("Sign in with your Torvarix account.")
            OutlinedTextField(email.value, { email.value = it }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true)
            OutlinedTextField(
                password.value, { password.value = it }, Modifier.fillMaxWidth(),
                label = { Text("Password") }, singleLine = true, visualTransformation = PasswordVisualTransformation(),
            )
            if (server.isBlank()) Text(Server.NOT_SET, color = MaterialTheme.colorScheme.error)
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The email is checked before signIn runs. The email is trimmed, and the password is
            // sent as typed.
            Button(
                onClick = {
                    if (!EmailAddress.isValid(email.value)) error.value = EmailAddress.PROBLEM
                    else signIn(email.value.trim(), password.value)
                },
                enabled = !busy.value && server.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(if (busy.value) "Signing in…" else "Sign in")
            }
        }
    }
}

@Composable
private fun MainScreen(
    api: TorvarixApi,
    deviceId: String,
    business: Business?,
    clients: List<ClientRow>,
    actingTenant: Long?,
    banner: String?,
    actFor: (Long?) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Read once from the saved setting; later changes go through pick.
    val mode = remember { mutableStateOf(Folders.mode()) }
    val modeOpen = remember { mutableStateOf(false) }
    val clientOpen = remember { mutableStateOf(false) }
    val tab = remember { mutableStateOf(0) }
    // The mode is saved locally and shown at once; the server is told asynchronously.
    val pick: (TillMode) -> Unit = { m ->
        Folders.setMode(m)
        mode.value = m
        scope.launch { setTillMode(api, deviceId, m) }
    }
    val clientOrgs = clients.map { Org(it.tenantId, it.name, it.taxPin) }
    // Null while the business is still unknown. The acting org carries actingTenant, which is null
    // for the user's own business.
    val acting = business?.let { b -> Org(actingTenant, b.name, b.taxPin) }
    // distinctBy keeps the first org per PIN, so a client entry wins over the acting business with
    // the same PIN.
    val orgs = OrgScope((clientOrgs + listOfNotNull(acting)).distinctBy { it.pin }, acting)

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(business?.name.orEmpty(), Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            if (clients.isNotEmpty()) {
                Box {
                    // Falls back to "My own business" when actingTenant matches no client,
                    // including when it is null.
                    val name = clients.firstOrNull { it.tenantId == actingTenant }?.name ?: "My own business"
                    OutlinedButton(onClick = { clientOpen.value = true }) { Text("Acting for: $name") }
                    DropdownMenu(clientOpen.value, { clientOpen.value = false }) {
                        DropdownMenuItem(text = { Text("My own business") }, onClick = { clientOpen.value = false; actFor(null) })
                        clients.forEach { c ->
                            DropdownMenuItem(
                                text = { Text("${c.name} · ${c.taxPin}") },
                                onClick = { clientOpen.value = false; actFor(c.tenantId) },
                            )
                        }
                    }
                }
            }
            Box {
                OutlinedButton(onClick = { modeOpen.value = true }) { Text("Till mode: ${mode.value.name}") }
                DropdownMenu(modeOpen.value, { modeOpen.value = false }) {
                    DropdownMenuItem(text = { Text("TRAINING") }, onClick = { modeOpen.value = false; pick(TillMode.TRAINING) })
                    DropdownMenuItem(text = { Text("TESTING") }, onClick = { modeOpen.value = false; pick(TillMode.TESTING) })
                    // PRODUCTION goes through ModePickerProductionClick rather than calling pick
                    // directly.
                    DropdownMenuItem(text = { Text("PRODUCTION") }, onClick = ModePickerProductionClick(pick, modeOpen))
                }
            }
        }
        banner?.let {
            Surface(Modifier.fillMaxWidth(), color = Tone.Info.bg) {
                Text(it, Modifier.padding(horizontal = 24.dp, vertical = 8.dp), color = Tone.Info.fg)
            }
        }
        // Tab 0 is Documents and tab 1 is Printer; the box below switches on the same index.
        TabRow(tab.value) {
            Tab(tab.value == 0, { tab.value = 0 }, text = { Text("Documents") })
            Tab(tab.value == 1, { tab.value = 1 }, text = { Text("Printer") })
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (tab.value == 0) {
                // An unknown business passes blank name and mode strings.
                DocumentsScreen(api, orgs, business?.name.orEmpty(), business?.mode.orEmpty(), deviceId)
            } else {
                PrinterScreen()
            }
        }
    }
}
