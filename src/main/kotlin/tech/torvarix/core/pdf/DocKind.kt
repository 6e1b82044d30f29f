/*
 * Lists document kinds with display labels and finds one by exact constant name.
 */
package tech.torvarix.core.pdf

enum class DocKind(val label: String) {
  RECEIPT("Receipt"),
  INVOICE("Invoice"),
  CREDIT_NOTE("Credit note"),
  PROFORMA("Proforma"),
  PRE_BILL("Pre-bill");

  companion object {
    /**
     * Matches the enum name, not the label, so "Credit note" gives null; null or unknown input
     * gives null.
     */
    fun of(name: String?): DocKind? = entries.firstOrNull { it.name == name }
  }
}
