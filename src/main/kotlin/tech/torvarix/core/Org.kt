package tech.torvarix.core

/** One business: optional tenant id, name and PIN. */
data class Org(val tenantId: Long?, val name: String, val pin: String)
