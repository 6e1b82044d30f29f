package tech.torvarix.desktop

import androidx.compose.runtime.MutableState
import java.io.File

/** Load installed printers + locally-signed copies; a failure leaves the list empty. */
internal suspend fun loadPrinters(
    printers: MutableState<List<String>>,
    queue: MutableState<List<File>>,
) {
    // Each lookup is caught on its own, so a failing printer query still lets the signed copies
    // load.
    printers.value = runCatching { Printing.printers() }.getOrElse { emptyList() }
    queue.value = runCatching { signedCopies() }.getOrElse { emptyList() }
}
