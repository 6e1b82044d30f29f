/*
 * Binds one file and the screen's shared print state into a no-argument listener, so a second
 * button can print that same PDF again through sendToPrinter.
 */
package tech.torvarix.desktop

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

/** Same print action as [SendPrinterClick], as its own (identical) listener instance. */
internal class SendPrinterAgainClick(
    private val file: File,
    private val scope: CoroutineScope,
    private val busy: MutableState<String>,
    private val chosen: MutableState<String>,
    private val copies: MutableState<Int>,
    private val note: MutableState<String>,
    private val queue: MutableState<List<File>>,
) : () -> Unit {
    override fun invoke() {
        // All state is passed on unchanged, and sendToPrinter decides how busy, note and queue
        // change.
        sendToPrinter(scope, busy, chosen, copies, note, queue, file)
    }
}
