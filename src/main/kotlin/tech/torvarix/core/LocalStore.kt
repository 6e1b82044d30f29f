package tech.torvarix.core

import java.sql.SQLException

/**
 * The offline store / outbox contract: a sale is enqueued locally and later
 * drained for submission. Callers depend on this interface, so it can be
 * swapped (e.g. for a fake in tests) without touching them.
 */
interface LocalStore {
    /**
     * Returns the local id that the mark and record calls take.
     */
    fun enqueue(traderInvoiceNumber: String, payload: String, total: String, offlineUrl: String): Long

    /** Sales awaiting (re)submission. */
    fun pending(limit: Int = 50): List<QueuedSale>

    /** All stored sales. */
    fun all(limit: Int = 200): List<QueuedSale>

    fun markAccepted(localId: Long, serverId: Long)

    /**
     * Carries the signature alongside the server id, unlike markAccepted.
     */
    fun markSigned(localId: Long, serverId: Long, signature: String)

    fun markRejected(localId: Long, reason: String)

    fun saveReceipt(localId: Long, qrTarget: String, internalData: String?, invoiceNumber: Long?)

    fun recordAttempt(localId: Long, error: String?)

    fun countByState(): Map<QueueState, Int>

    @Throws(SQLException::class)
    fun close()
}
