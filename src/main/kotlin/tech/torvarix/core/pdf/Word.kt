package tech.torvarix.core.pdf

/** One word with its bounding box. */
data class Word(val text: String, val x0: Float, val x1: Float, val y0: Float, val y1: Float) {
    /**
     * Horizontal centre, e.g. x0 10 and x1 30 give 20.
     */
    val cx get() = (x0 + x1) / 2f
}
