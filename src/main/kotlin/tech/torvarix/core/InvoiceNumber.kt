package tech.torvarix.core

import kotlin.random.Random
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Generates the next invoice number locally from the device id, the current local time
 * and random characters, without any counter.
 * Format: <deviceId>-YYMMDD-HHMMSS-<6 random chars>, with the device part reduced to
 * letters, digits, '-' and '_' and cut to 12 chars, and the whole truncated to 50 chars.
 */
object InvoiceNumber {
    // Alphabet without the ambiguous 0/O/1/I.
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    fun next(deviceId: String): String {
        // Uses the device's zone, so numbers follow local wall-clock time and can repeat or go
        // backwards across a clock or DST change.
        val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
        val stamp = buildString {
            // Two-digit year, e.g. 2025 gives "25".
            append(now.year.toString().takeLast(2))
            append(now.monthNumber.toString().padStart(2, '0'))
            append(now.dayOfMonth.toString().padStart(2, '0'))
            append('-')
            append(now.hour.toString().padStart(2, '0'))
            append(now.minute.toString().padStart(2, '0'))
            append(now.second.toString().padStart(2, '0'))
        }
        // 6 random chars from the alphabet, distinguishing numbers made in the same second.
        val tail = (1..6).map { ALPHABET[Random.nextInt(ALPHABET.length)] }.joinToString("")
        // Only ASCII letters, digits, '-' and '_' are kept, all of which isValid allows.
        val safeDevice = deviceId.filter { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' }.take(12)
        // Length is at most 12 + 1 + 13 + 1 + 6 = 33, so take(50) never cuts here; an empty
        // deviceId still yields a leading '-'.
        return "$safeDevice-$stamp-$tail".take(50)
    }

    // Characters allowed in an invoice number.
    private val ALLOWED = Regex("^[A-Za-z0-9._,-]{1,50}$")

    /** True if [s] consists of 1–50 letters, digits, '.', '_', ',' or '-'. */
    fun isValid(s: String) = ALLOWED.matches(s)
}
