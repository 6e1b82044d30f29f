/*
 * Formats a byte as two lowercase hex digits, so 10 gives 0a and -1 gives ff.
 */
package tech.torvarix.desktop

internal object PrintAsIsTagByte : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence {
        return "%02x".format(b)
    }
}
