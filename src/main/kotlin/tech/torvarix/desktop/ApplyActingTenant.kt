/*
 * Points the API at a tenant (null for none), persists that choice, then reloads the user,
 * business and items into the Compose states and sets a banner.
 */
package tech.torvarix.desktop

import androidx.compose.runtime.MutableState
import tech.torvarix.core.Business
import tech.torvarix.core.TorvarixApi
import tech.torvarix.core.Item
import tech.torvarix.core.Me

suspend fun applyActingTenant(
    api: TorvarixApi,
    tenant: Long?,
    actingTenant: MutableState<Long?>,
    me: MutableState<Me?>,
    business: MutableState<Business?>,
    items: MutableState<List<Item>>,
    banner: MutableState<String?>,
) {
    // The API's tenant is set first so the loads below fetch the new tenant's data; the save's
    // Result is ignored.
    api.actTenant = tenant; actingTenant.value = tenant; saveActingTenant(tenant)
    me.value = loadMe(api); business.value = loadBusiness(api); items.value = loadItems(api)
    // The banner becomes null when no business loaded.
    banner.value = business.value?.let { "Now acting as ${it.name} — uploads land under this business" }
}
