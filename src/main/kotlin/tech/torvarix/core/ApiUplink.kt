package tech.torvarix.core

/** The uplink that submits and fetches sales through [TorvarixApi]. */
class ApiUplink(private val api: TorvarixApi) : Uplink {
  /**
   * Both calls go straight to the api; no retry or caching happens here.
   */
  override suspend fun postSale(payloadJson: String): Sale = api.postSaleJson(payloadJson)

  override suspend fun getSale(serverId: Long): Sale = api.sale(serverId)
}
