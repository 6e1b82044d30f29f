package tech.torvarix.core

/**
 * The known orgs together with the one currently acted as, with lookups by
 * tax pin.
 */
class OrgScope(
    val orgs: List<Org>,
    /** The org currently acted as, if any. */
    val acting: Org?,
) {
    /** Case-insensitive lookup by pin; null or blank pins match nothing. */
    fun byPin(pin: String?): Org? {
        // Blank pins return null early so an org with an empty pin is never matched.
        if (pin == null || pin.isBlank()) return null
        return orgs.firstOrNull { it.pin.equals(pin, ignoreCase = true) }
    }

    /** Whether `pin` is the acting org's pin. */
    fun mine(pin: String?): Boolean =
        acting != null && acting.pin.equals(pin, ignoreCase = true)

    companion object {
        // Shared instance with no orgs and no acting org.
        val EMPTY: OrgScope = OrgScope(emptyList(), null)
    }
}
