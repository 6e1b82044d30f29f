/*
 * Unit checks of pure core rules with no server or file involved. It tests Money's fixed
 * four-place decimals, OrgScope's PIN matching, InvoiceNumber generation and EmailAddress
 * validation.
 */
package tech.torvarix.core

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.Test

class CoreRulesTest {
    @Test
    fun moneyIsExactToFourPlacesAndTruncatesForDisplay() {
        // parse stores units of one ten-thousandth: 1.5 gives 15000, and .25 gives 2500.
        assertEquals(15_000L, Money.parse("1.5"))
        assertEquals(2_500L, Money.parse(".25"))
        assertEquals(12_345L, Money.parse("1.23456"), "digits past the fourth are dropped, not rounded")
        // format turns -50 back into -0.0050, keeping the sign and four places.
        assertEquals("-0.0050", Money.format(-50))
        assertEquals("300.0000", Money.multiply("2", "150.00"))
        assertEquals("0.3000", Money.sum(listOf("0.1", "0.2")), "no floating point drift")
        // display cuts to two places, so 1.999 gives 1.99 rather than 2.00.
        assertEquals("1.99", Money.display("1.999"))
        assertFailsWith<IllegalArgumentException> { Money.parse("1,200") }
        assertFailsWith<IllegalArgumentException> { Money.parse(" ") }
    }

    @Test
    fun orgScopeMatchesPinsIgnoringCaseAndNeverBlank() {
        val mine = Org(101, "Client One", "P051111111B")
        // The second org has a blank PIN, which is what the blank lookup below must not match.
        val scope = OrgScope(listOf(mine, Org(null, "Nameless", "")), acting = mine)
        assertEquals(mine, scope.byPin("p051111111b"))
        assertNull(scope.byPin(" "), "an org with an empty PIN is never matched")
        assertNull(scope.byPin("P059999999Z"))
        assertTrue(scope.mine("P051111111B"))
        assertFalse(OrgScope.EMPTY.mine("P051111111B"))
    }

    @Test
    fun invoiceNumbersCarryTheDeviceAndStayValid() {
        // The pattern shows that the slash, space and Ä are dropped and the device part is cut to
        // twelve characters, tillB1234567. It is followed by two six-digit groups and six
        // characters that exclude I, O, 0 and 1.
        val n = InvoiceNumber.next("till/ÄB 12345678901234")
        assertTrue(Regex("^tillB1234567-\\d{6}-\\d{6}-[A-HJ-NP-Z2-9]{6}$").matches(n), n)
        assertTrue(InvoiceNumber.isValid(n), "a non-ASCII device id still gives a valid number")
        // Fifty-one characters is past the accepted length.
        assertFalse(InvoiceNumber.isValid("A".repeat(51)))
    }

    @Test
    fun emailNeedsOneAtAndATwoLetterEnding() {
        assertTrue(EmailAddress.isValid("  name@company.co.ke "))
        assertFalse(EmailAddress.isValid("name@company.k"))
        assertFalse(EmailAddress.isValid("na me@company.com"))
        assertFalse(EmailAddress.isValid("name@@company.com"))
    }
}
