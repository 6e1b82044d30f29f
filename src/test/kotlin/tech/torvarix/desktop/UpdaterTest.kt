/*
 * Checks Updater's version comparison and the SHA-256 hash it takes of a downloaded file.
 */
package tech.torvarix.desktop

import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.Test

class UpdaterTest {
    @Test fun versionsCompareNumberByNumber() {
        // Parts compare as numbers, not text, so 10 beats 9 in "1.10.0" against "1.9.9".
        assertTrue(Updater.compare("1.10.0", "1.9.9") > 0)
        assertTrue(Updater.compare("2.0", "10.0") < 0)
        assertEquals(0, Updater.compare("1.2", "1.2.0"))
        // "1.2-rc" splits into 1 and "2-rc"; the second counts as 0, so it equals "1.0".
        assertEquals(0, Updater.compare("1.2-rc", "1.0"))   // a part that is not a number counts as 0
    }

    @Test fun sha256IsLowerCaseHexOfTheFileBytes() {
        val f = File.createTempFile("setup", ".exe").apply { writeText("abc"); deleteOnExit() }
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Updater.sha256(f))
    }
}
