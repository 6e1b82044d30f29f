/*
 * Serializable wrapper whose clients list decodes as empty when the field is absent.
 */
package tech.torvarix.core

import kotlinx.serialization.Serializable

@Serializable
data class ClientList(val clients: List<ClientRow> = emptyList())
