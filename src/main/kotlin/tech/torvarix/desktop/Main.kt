package tech.torvarix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.isTraySupported
import androidx.compose.ui.window.rememberWindowState
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.jetbrains.skia.Image

/** The tray icon, or null where the system has no tray (closing the window then exits). */
internal val trayIcon: Painter? by lazy {
    // No tray means no icon, so the Tray below is never created.
    if (!isTraySupported) null
    else runCatching {
        // A missing resource throws on !! inside runCatching and gives a null icon, the same as
        // having no tray.
        val png = ShowWindowAction::class.java.getResourceAsStream("/tray.png")!!.use { it.readBytes() }
        BitmapPainter(Image.makeFromEncoded(png).toComposeImageBitmap())
    }.getOrNull()
}

/** The window's content: the App. */
internal object AppContent {
    /**
     * Held in an object so the same lambda instance is reused.
     */
    val app: @Composable () -> Unit = { App() }
}

/** No argument: the window and the tray. `--watch`: the headless watcher. */
fun main(args: Array<String>) {
    // Only the first argument is checked; "--watch" in any later position is ignored.
    if (args.firstOrNull() == "--watch") {
        runBlocking { runWatcher() }
        // Returning here skips Diagnostics and the printer and watcher setup in watcher mode.
        return
    }
    Diagnostics.install()
    PdfPrinterInstall.ensureConfiguredAsync()
    WatcherInstall.ensureRegisteredAsync()
    application {
        val visible = remember { mutableStateOf(true) }
        val watcherUp = remember { mutableStateOf(false) }
        // The watcher touches its heartbeat every 5 s; one older than 30 s counts as not running.
        LaunchedEffect(Unit) {
            while (true) {
                // A missing heartbeat gives false. For example, a beat 12 s ago counts as up,
                // while 31 s ago counts as down.
                watcherUp.value = watcherLastSeen()?.isAfter(Instant.now().minusSeconds(30)) == true
                delay(5_000)
            }
        }
        // Remembered so the content object is not rebuilt on each recomposition.
        val content = remember { WindowContent(visible) }
        Window(
            onCloseRequest = remember { TrayToggleOrExit(this, visible) },
            visible = visible.value,
            title = "Rhino Torvarix",
            state = rememberWindowState(width = 1200.dp, height = 820.dp),
        ) {
            content(this)
        }
        trayIcon?.let { icon ->
            val menu = remember { TrayMenuContent(this, visible, watcherUp) }
            Tray(
                icon = icon,
                tooltip = "Rhino Torvarix",
                onAction = remember { ShowWindowAction(visible) },
                menu = { menu(this) },
            )
        }
    }
}
