package tech.torvarix.core

/**
 * PURPOSE: Transport between the local queue and the sales server.
 */
interface Uplink {
    /** Sends a sale payload and returns the sale as recorded by the server. */
    suspend fun postSale(payloadJson: String): Sale

    /** Fetches a sale by its server id. */
    suspend fun getSale(serverId: Long): Sale
}
