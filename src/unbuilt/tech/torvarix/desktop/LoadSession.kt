/*
 * Moves the session to another tenant by updating the API's acting tenant and the acting-tenant
 * state, then preparing the tenant. It then reloads the profile, business and items in that order,
 * each fetched on the IO dispatcher. Finally it sets a banner from the newly stored business.
 */
package tech.torvarix.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.torvarix.core.Business
import tech.torvarix.core.TorvarixApi
import tech.torvarix.core.Item
import tech.torvarix.core.Me

/** Adopt a tenant as acting tenant and refresh the session. */
private suspend fun loadSession(
    api: TorvarixApi, tenant: Long,
    acting: MutableState<Long>, me: MutableState<Me?>,
    business: MutableState<Business?>, items: MutableState<List<Item>>,
    banner: MutableState<String?>,
) {
    api.setActTenant(tenant)
    setActingTenant(acting, tenant)
    withContext(Dispatchers.IO) { prepareTenant(tenant) }
    setMe(me, withContext(Dispatchers.IO) { fetchMe(api) })
    setBusiness(business, withContext(Dispatchers.IO) { fetchBusiness(api) })
    setItems(items, withContext(Dispatchers.IO) { fetchItems(api) })
    // When currentBusiness yields null, the banner is set to null rather than to a message.
    setBanner(
        banner,
        currentBusiness(business)?.let { "Now acting as ${it.name} — uploads land under this business" },
    )
}
