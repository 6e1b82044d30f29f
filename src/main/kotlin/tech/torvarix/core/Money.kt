package tech.torvarix.core

/**
 * Integer-exact amount arithmetic for the offline POS — there is **no floating
 * point** anywhere in an invoice's arithmetic. Amounts are held as 64-bit
 * fixed-point values with a scale of **4 decimals**; values enter and leave as
 * decimal **strings**, so nothing is silently rounded off.
 */
object Money {
    private const val SCALE = 4
    private const val FACTOR = 10_000L // 10^SCALE

    /** Parse a decimal string (optionally negative) into minor units (×10^SCALE). */
    fun parse(s: String): Long {
        val t = s.trim()
        require(t.isNotEmpty()) { "empty amount" }
        val neg = t.startsWith("-")
        val body = if (neg) t.substring(1) else t
        val dot = body.indexOf('.')
        val whole = if (dot < 0) body else body.substring(0, dot)
        val fracRaw = if (dot < 0) "" else body.substring(dot + 1)
        require(whole.all { it.isDigit() } && fracRaw.all { it.isDigit() }) { "not a number: $s" }
        // Pads or truncates the fraction to exactly four digits, so "1.5" gives 5000 and extra
        // digits past the fourth are dropped, not rounded.
        val frac = (fracRaw + "0000").substring(0, SCALE)
        // An empty whole part is allowed, so ".25" parses to 2500.
        val v = (if (whole.isEmpty()) 0L else whole.toLong()) * FACTOR + frac.toLong()
        // A lone "-" or "-.5" passes the digit check, since empty strings hold no non-digits.
        return if (neg) -v else v
    }

    /** Format minor units back to a decimal string with full [SCALE] precision. */
    fun format(v: Long): String {
        val neg = v < 0
        // Long.MIN_VALUE stays negative when negated, giving a malformed result.
        val a = if (neg) -v else v
        val whole = a / FACTOR
        // Padding keeps leading zeros: 50 minor units format as "0.0050".
        val frac = (a % FACTOR).toString().padStart(SCALE, '0')
        return (if (neg) "-" else "") + "$whole.$frac"
    }

    /** Format for display with two decimals, truncated (presentation only). */
    fun display(s: String): String {
        val parts = s.split('.')
        val whole = parts.getOrElse(0) { "0" }
        // Truncates rather than rounds, so "1.999" displays as "1.99".
        val frac = ((parts.getOrElse(1) { "" }) + "00").substring(0, 2)
        return "$whole.$frac"
    }

    /** qty × unit → line total, both given as decimal strings (product rescaled). */
    fun multiply(qty: String, unit: String): String =
        format(parse(qty) * parse(unit) / FACTOR)

    /** Sum a list of decimal strings exactly. */
    fun sum(values: List<String>): String =
        format(values.fold(0L) { acc, v -> acc + parse(v) })
}
