package tech.torvarix.core

import kotlin.coroutines.cancellation.CancellationException

/**
 * Reconciles the offline queue with the server.
 *
 * Two steps per pending row:
 *   1. CAPTURED -> post the sale to the server.
 *   2. ACCEPTED  -> poll for the KRA signature until it appears or the sale fails.
 *
 * Errors leave the row for the next pass; a failed sale moves to REJECTED.
 */
class QueueDrainer(private val store: LocalStore, private val uplink: Uplink) {

    data class Result(
        val accepted: Int,
        val signed: Int,
        val rejected: Int,
        val stillWaiting: Int,
        val offline: Boolean,
    )

    /** Run one reconciliation pass. Failures are recorded per row. */
    suspend fun drainOnce(): Result {
        var accepted = 0
        var signed = 0
        var rejected = 0
        var stillWaiting = 0
        var offline = false

        for (item in store.pending()) {
            try {
                when (item.state) {
                    QueueState.CAPTURED -> {
                        val sale = uplink.postSale(item.payload)
                        val signature = sale.receiptSignature
                        if (signature.isNullOrBlank()) {
                            store.markAccepted(item.localId, sale.id)
                            accepted++
                        } else {
                            // signature already came back with the post
                            store.markSigned(item.localId, sale.id, signature)
                            signed++
                        }
                        // Runs after the state change, so if saving the receipt throws, the row is
                        // already ACCEPTED or SIGNED and the catch only records the error.
                        keepReceipt(item.localId, sale)
                    }
                    QueueState.ACCEPTED -> {
                        // An ACCEPTED row without a server id has nothing to poll, so it is
                        // skipped without recording an attempt and stays pending.
                        val id = item.serverId ?: continue
                        val sale = uplink.getSale(id)
                        val signature = sale.receiptSignature
                        when {
                            !signature.isNullOrBlank() -> {
                                store.markSigned(item.localId, id, signature)
                                keepReceipt(item.localId, sale)
                                signed++
                            }
                            // The signature check comes first, so a sale that reports both a
                            // signature and FAILED is marked signed.
                            sale.status == "FAILED" -> {
                                store.markRejected(item.localId, "torvaRix rejected this invoice")
                                rejected++
                            }
                            else -> {
                                // A null error on a still-unsigned poll counts the attempt without
                                // giving it an error text.
                                store.recordAttempt(item.localId, null)
                                stillWaiting++
                            }
                        }
                    }
                    // Terminal states need no server call; listing them keeps the when exhaustive.
                    QueueState.SIGNED, QueueState.REJECTED -> Unit
                }
            } catch (t: Throwable) {
                // A cancelled pass stops here rather than counting as a failed row.
                if (t is CancellationException) throw t
                // any error marks the pass offline; the row is retried next pass
                offline = true
                // The throwable's class name stands in when there is no message, so lastError is
                // never left null after a failure.
                store.recordAttempt(item.localId, t.message ?: t::class.simpleName)
            }
        }

        return Result(accepted, signed, rejected, stillWaiting, offline)
    }

    /**
     * Persist what makes this receipt re-printable: the QR target (the server-supplied
     * `torvarix_url` when present, else the offline link), the KRA internal data and the
     * invoice number. Nothing is stored when all of them are empty.
     */
    private fun keepReceipt(localId: Long, sale: Sale) {
        // A blank torvarix_url counts as absent, so the offline link is used instead of an empty QR
        // target.
        val qrTarget = sale.torvarixUrl?.takeIf { it.isNotBlank() } ?: sale.offlineUrl
        if (qrTarget.isBlank() && sale.internalData == null && sale.invoiceNumber == null) return
        store.saveReceipt(
            localId = localId,
            qrTarget = qrTarget,
            internalData = sale.internalData,
            invoiceNumber = sale.invoiceNumber,
        )
    }
}
