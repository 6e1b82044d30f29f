package tech.torvarix.core

/** Plain email sanity check — not RFC-complete. */
object EmailAddress {
    /**
     * Needs one @, no whitespace, and a final dot-part of at least two characters.
     */
    private val re = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]{2,}$")

    fun isValid(s: String): Boolean = re.matches(s.trim())

    const val PROBLEM = "Enter a valid email, e.g. name@company.co.ke."
}
