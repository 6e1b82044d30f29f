/*
 * Binds one generated PDF and the shared print state into a no-argument click listener, and
 * invoking it hands everything to sendToPrinter.
 */
package tech.torvarix.desktop

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

/** Print one generated PDF to the chosen printer. */
internal class SendPrinterClick(
    private val file: File,
    private val scope: CoroutineScope,
    private val busy: MutableState<String>,
    private val chosen: MutableState<String>,
    private val copies: MutableState<Int>,
    private val note: MutableState<String>,
    private val queue: MutableState<List<File>>,
) : () -> Unit {
    override fun invoke() {
        // The arguments follow sendToPrinter's parameter order, with the file last.
        sendToPrinter(scope, busy, chosen, copies, note, queue, file)
    }
}
