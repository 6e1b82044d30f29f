/*
 * Checks Printing against the machine's print system, with a temp home holding the settings and
 * the " - printed.txt" markers. A marker gets one line per print, and lines after the first are
 * tagged as reprints. Filing records written by SignedPdf let Printing tell that two files belong
 * to one sale already on paper. Other tests check fitToRoll's rendering, the fallback to the
 * system default printer, settings read back by a second JVM, and that an unreadable settings file
 * is kept.
 */
package tech.torvarix.desktop

import java.awt.Color
import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.apache.pdfbox.Loader
import org.junit.BeforeClass
import tech.torvarix.core.AppHome
import tech.torvarix.core.Sale
import tech.torvarix.receiptPdf

/** Printing on this machine's print system (CUPS with a cups-pdf queue as the default; see README). */
class PrinterTest {
    companion object {
        lateinit var dir: File

        @BeforeClass @JvmStatic
        fun home() {
            dir = Files.createTempDirectory("printer").toFile()
            // Points the home at the temp directory, so settings and markers stay out of the
            // user's home.
            System.setProperty("torvarix.home", File(dir, "home").path)
        }
    }

    /**
     * Reads the marker written beside the PDF, named from its base name plus " - printed.txt", one
     * line per print.
     */
    private fun marker(pdf: File) = File(dir, pdf.nameWithoutExtension + " - printed.txt").readLines()

    @Test
    fun `a signed copy prints, and again as a numbered reprint`() {
        val pdf = receiptPdf(File(dir, "r1 - signed.pdf"))
        // choose(null) drops any chosen printer, so print uses the system default and returns it.
        Printing.choose(null)
        assertEquals(Printing.systemDefault(), Printing.print(pdf).getOrThrow())
        assertEquals(1, marker(pdf).size)
        Printing.print(pdf).getOrThrow()
        // The second print of the same file is counted as reprint 1.
        assertTrue(marker(pdf)[1].endsWith(" - reprint 1"), marker(pdf)[1])
    }

    @Test
    fun `another copy of a sale already on paper is not auto-printed, and prints as a reprint`() {
        val sale = Sale(2, "INV-2", "SIGNED", "1160.00", receiptSignature = "SIG-2")
        val a = receiptPdf(File(dir, "r2 - signed.pdf"))
        val b = receiptPdf(File(dir, "r3 - signed.pdf"))
        // The filing records Printing reads to tell the two files are one sale.
        SignedPdf.writeRecord(File(dir, "r2.pdf"), sale, "https://example.com/2", "Demo Traders", a)
        SignedPdf.writeRecord(File(dir, "r3.pdf"), sale, "https://example.com/2", "Demo Traders", b)
        // With auto-print on, the first copy prints. The second file's record carries the same
        // signature SIG-2, so autoPrintIfWanted declines it.
        Printing.setAutoPrint(true)
        Printing.print(a).getOrThrow()
        assertEquals("not printed again (sale SIG-2 is already on paper)", Printing.autoPrintIfWanted(b, "SIG-2"))
        // A manual print of b still goes through, marked as reprint 1 because the sale is already
        // on paper.
        Printing.print(b).getOrThrow()
        assertTrue(marker(b).single().endsWith(" - reprint 1"), marker(b).single())
    }

    @Test
    fun `the sheet sent to the printer is white paper with the receipt on it`() {
        // The roll is 227 wide and 567 high, with a printable strip starting at 11 and 204 wide.
        val roll = Printing.Roll(null, 227f, 567f, Rectangle2D.Float(11f, 0f, 204f, 567f))
        val sheet = Loader.loadPDF(receiptPdf(File(dir, "r6.pdf"))).use { doc ->
            val (book, _) = Printing.fitToRoll(doc, roll, 1)
            // Only the Book's first page format and printable are used for the render.
            val pf = book.getPageFormat(0)
            BufferedImage(pf.width.toInt(), pf.height.toInt(), BufferedImage.TYPE_INT_RGB).also { img ->
                // A fresh image's graphics, like a printer's, has a black background colour.
                img.createGraphics().run { color = Color.WHITE; fillRect(0, 0, img.width, img.height); book.getPrintable(0).print(this, pf, 0) }
            }
        }
        // A pixel counts as dark when its low, blue byte is below 128. An unpainted black sheet
        // would count every pixel.
        val dark = (0 until sheet.height).sumOf { y -> (0 until sheet.width).count { x -> sheet.getRGB(x, y) and 0xFF < 128 } }
        // Some dark pixels but under a tenth of the sheet show the receipt was drawn on white.
        assertTrue(dark in 1 until sheet.width * sheet.height / 10, "dark pixels: $dark of ${sheet.width * sheet.height}")
    }

    @Test
    fun `the printers list the system default, and a printer not installed falls back to it`() {
        val default = assertNotNull(Printing.systemDefault())
        assertTrue(default in Printing.printers())
        Printing.choose("No such printer")
        // A name that no installed printer has falls back to the system default, which print
        // returns.
        assertEquals(default, Printing.print(receiptPdf(File(dir, "r4.pdf"))).getOrThrow())
        Printing.choose(null)
        assertEquals(default, Printing.chosen())
    }

    @Test
    fun `settings outlive a restart, and a machine without printers says so`() {
        val default = assertNotNull(Printing.systemDefault())
        // These settings are written to the temp home before the second JVM starts, so the child
        // can only know them by reading them back.
        Printing.choose(default)
        Printing.setCopies(3)
        Printing.autoPrint()
        Printing.setAutoPrint(false)
        // The restart is a second JVM on the same home; CUPS_SERVER points it at no print system.
        val p = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "-Djava.awt.headless=true",
            "-Dtorvarix.home=${AppHome.dir}", "-cp", System.getProperty("java.class.path"),
            AfterRestart::class.java.name, receiptPdf(File(dir, "r5.pdf")).path,
        ).apply { environment()["CUPS_SERVER"] = "localhost:1" }.redirectErrorStream(true).start()
        // The child prints the chosen printer, the copies, the auto-print flag and the print
        // failure's text up to " Add".
        val out = p.inputStream.bufferedReader().readText()
        p.waitFor()
        // The expected line is the chosen default, 3 copies, auto-print off, and the no-printer
        // message caused by CUPS_SERVER pointing at nothing.
        assertTrue("$default 3 false | This machine has no printer set up." in out, out)
    }

    @Test
    fun `a settings file that cannot be read is not overwritten by the next setting`() {
        val settings = AppHome.file("settings.properties")
        // The first line holds an escape that cannot be decoded, so the file cannot be read. The
        // later printer line must come through unchanged.
        settings.writeText("broken=\\u12zz\n/\\:\\:printer=Till printer\n")
        try {
            // setCopies must not rewrite a file it failed to read, so the printer line is still
            // there afterwards.
            Printing.setCopies(2)
            assertTrue("printer=Till printer" in settings.readText(), settings.readText())
        } finally {
            // Removed so that later tests do not load the broken file.
            settings.delete()
        }
    }
}

/**
 * Entry point of the restart test's second JVM: it prints the PDF named in args[0] and writes one
 * line with the settings it loaded.
 */
object AfterRestart {
    @JvmStatic
    fun main(args: Array<String>) {
        // exceptionOrNull yields the failure's message, or an empty string when printing
        // succeeded.
        val why = Printing.print(File(args[0])).exceptionOrNull()?.message.orEmpty()
        println("${Printing.chosen()} ${Printing.copies()} ${Printing.autoPrint()} | ${why.substringBefore(" Add")}")
    }
}
