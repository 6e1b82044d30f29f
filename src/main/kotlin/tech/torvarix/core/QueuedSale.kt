package tech.torvarix.core

/** A locally-captured sale awaiting (or past) server reconciliation. */
data class QueuedSale(
    val localId: Long,
    val traderInvoiceNumber: String,
    /** Serialized sale payload that gets sent to the server. */
    val payload: String,
    /** Total as a string. */
    val total: String,
    /** Capture timestamp. */
    val capturedAt: String,
    val state: QueueState,
    val attempts: Int,
    /** Server sale id once accepted. */
    val serverId: Long?,
    /** KRA signature once signed. */
    val signature: String?,
    val lastError: String?,
    /** Offline verification link, used when no server-supplied link exists. */
    val offlineUrl: String,
    /**
     * What the receipt's QR encodes: the server-supplied `torvarix_url` when one has
     * arrived, else [offlineUrl].
     */
    val qrTarget: String?,
    /** KRA internal data string. */
    val internalData: String?,
    /** KRA invoice number. */
    val invoiceNumber: Long?,
)
