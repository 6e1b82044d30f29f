@file:JvmName("GridKt")

package tech.torvarix.core.pdf

private val NUMBER = Regex("""^-?[\d,]+(\.\d+)?$""")

internal val DIGITS = Regex("""^\d+$""")

fun String.asNumber(): String? {
    val t = trim().replace(",", "")
    // The pattern is tested on the text with commas kept, but the result has commas removed, so
    // "1,200.50" gives "1200.50".
    return if (t.isNotEmpty() && NUMBER.matches(trim())) t else null
}

/** The text form of a word or row: runs of white space folded to one space. */
fun String.asText(): String = replace(Regex("""\s+"""), " ")
