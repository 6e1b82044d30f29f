/*
 * Fetches a sale through the API; any thrown failure, including a null saleId tripping !!, yields
 * null.
 */
package tech.torvarix.desktop

import tech.torvarix.core.TorvarixApi
import tech.torvarix.core.Sale

internal suspend fun loadSale(api: TorvarixApi, saleId: Long?, actAs: Long?): Sale? = runCatching { api.sale(saleId!!, actAs) }.getOrNull()
