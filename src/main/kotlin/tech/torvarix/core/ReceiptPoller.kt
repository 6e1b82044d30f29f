package tech.torvarix.core

import kotlinx.coroutines.delay

/**
 * Polls the receipt of a sale until it is signed or the server fails it. Each
 * fetched receipt is saved to the local store. Returns null if the sale has no
 * server id yet.
 */
class ReceiptPoller(private val api: TorvarixApi, private val store: LocalStore) {

    suspend fun pollUntilSigned(
        sale: QueuedSale,
        intervalMs: Long = 4000,
        onUpdate: (ReceiptView) -> Unit = {},
    ): ReceiptView? {
        val serverId = sale.serverId ?: return null
        while (true) {
            // A failed fetch counts as no receipt and is retried after the delay.
            val view = runCatching { api.receipt(serverId) }.getOrNull()
            if (view != null) {
                // Unsigned receipts are saved too, so the store keeps the latest fetched one.
                store.saveReceipt(sale.localId, view.qrTarget, view.sale.internalData, view.sale.invoiceNumber)
                onUpdate(view)
                if (view.signed || view.sale.status == "FAILED") return view
            }
            delay(intervalMs)
        }
    }
}
