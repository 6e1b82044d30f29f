package tech.torvarix.core

/**
 * Holds the default gateway address and the message shown when no server is set.
 */
object Server {
    /** The default gateway address. */
    const val DEFAULT_URL = "https://gateway.example"

    /** Shown when a copy has no server to talk to. */
    const val NOT_SET = "This copy of QF Tax has no server set yet, so it cannot sign in. Ask for an updated build."
}
