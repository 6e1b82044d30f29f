package tech.torvarix.core.pdf

/** Column positions: the end of the item-name cell and the qty, rate and amount columns. */
data class Columns(val nameEnd: Float, val qty: Float, val rate: Float, val amount: Float)
