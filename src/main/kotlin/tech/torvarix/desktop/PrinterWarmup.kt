package tech.torvarix.desktop

import kotlin.concurrent.thread

/**
 * Looks up the print services once, in the background, so the first receipt
 * does not wait on the print system; logs what it found.
 */
object PrinterWarmup {
    fun start(log: (String, String) -> Unit) {
        thread(isDaemon = true, name = "printer-warmup") {
            runCatching { Printing.printers() to Printing.chosen() }
                .onSuccess { (all, chosen) ->
                    log("Printers: ${all.ifEmpty { listOf("none") }.joinToString()}; receipts print on ${chosen ?: "no printer"}",
                        if (chosen == null) "WARN" else "INFO")
                }
                .onFailure { log("Could not list the printers: ${it.message}", "WARN") }
        }
    }
}
