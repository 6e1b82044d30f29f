/*
 * Formats one Check as an indented bullet line giving its name, expected and found values.
 */
package tech.torvarix.desktop

import tech.torvarix.core.pdf.Check

internal object HandleWhyCheck : (Check) -> CharSequence {
    override fun invoke(it: Check): CharSequence {
        return "  • ${it.name}: expected ${it.expected}, found ${it.found}"
    }
}
