/*
 * Drives the desktop Documents screen's handlers and state without a window. Screen holds the same
 * mutable states the screen's parts take, and each test calls the handler objects and functions as
 * the UI would. start points torvarix.home and the Folders root at a fresh temp directory, turns
 * auto-print off and starts a StubGateway, so all tests share the IN, OUT, failed and recycle
 * folders and one RecipeStore. Receipts are written into the inbox with receiptPdf, read into a
 * Doc and edited through assign and unassign. They are then sent, deleted or listed, and the tests
 * check where the files, notes and lists end up.
 */
package tech.torvarix.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import tech.torvarix.StubGateway
import tech.torvarix.core.Org
import tech.torvarix.core.OrgScope
import tech.torvarix.core.TorvarixApi
import tech.torvarix.core.pdf.DocKind
import tech.torvarix.core.pdf.Filing
import tech.torvarix.core.pdf.Hit
import tech.torvarix.core.pdf.Recipe
import tech.torvarix.core.pdf.RecipeStore
import tech.torvarix.core.pdf.Role
import tech.torvarix.core.pdf.Word
import tech.torvarix.core.pdf.identifierKey
import tech.torvarix.core.pdf.recipeFrom
import tech.torvarix.receiptPdf

class DocumentsTest {
    companion object {
        private lateinit var gateway: StubGateway
        private lateinit var recipes: RecipeStore

        @BeforeClass @JvmStatic fun start() {
            val tmp = Files.createTempDirectory("documents-test").toFile()
            // Set at class start, so settings written by the code under test land in the temp home
            // and not the user's.
            System.setProperty("torvarix.home", File(tmp, "home").path)
            Folders.setRoot(File(tmp, "root"))
            Printing.autoPrint(); Printing.setAutoPrint(false)   // no paper from tests
            // This single store is shared by every test, so a recipe saved in one test is visible
            // to later loads.
            recipes = RecipeStore(File(tmp, "recipes"))
            // Defaults: tokens last 300 seconds and a sale is signed after two polls.
            gateway = StubGateway()
        }

        @AfterClass @JvmStatic fun stop() = gateway.close()
    }

    /** The state the Documents screen holds, as its parts take it. */
    private class Screen {
        /**
         * Each folder path and file list pair is what rescan fills for IN, OUT and failed. sending
         * and deleting mirror the send button's state and the pending delete.
         */
        val current = mutableStateOf<File?>(null); val busy = mutableStateOf(false)
        val error = mutableStateOf<String?>(null); val note = mutableStateOf<String?>(null)
        val hovered = mutableStateOf<Word?>(null); val picking = mutableStateOf<Word?>(null)
        val doc = mutableStateOf<Doc?>(null); val saved = mutableStateOf(emptyList<Recipe>())
        val folder = mutableStateOf<String?>(null); val files = mutableStateOf(emptyList<File>())
        val outFolder = mutableStateOf<String?>(null); val processed = mutableStateOf(emptyList<File>())
        val failedFolder = mutableStateOf<String?>(null); val failed = mutableStateOf(emptyList<File>())
        val sending = mutableStateOf(false); val deleting = mutableStateOf<File?>(null)

        /**
         * Starts with the folders already scanned, so a test can find a fresh inbox file in files
         * right away.
         */
        init { rescan(folder, files, outFolder, processed, failedFolder, failed) }

        /**
         * runBlocking makes the load finish before the test reads doc, busy, note or error.
         */
        fun load(f: File) = runBlocking { inspectorScreenLoad(current, busy, error, hovered, picking, recipes, note, doc, f) }

        /** ApproveBar's button on the open [d]: FilingAction runs approveReceipt on the screen's scope. */
        fun send(d: Doc, api: TorvarixApi?, orgs: OrgScope = OrgScope.EMPTY) = runBlocking {
            // The open file and document are set first, so the filing acts on d. After a send, the
            // tests expect doc to be null for receipts that were filed or refused.
            current.value = d.inspected.file; doc.value = d
            FilingAction(this, sending, d, api, orgs, "TEST", note, recipes, saved, current, doc, folder, files, outFolder,
                processed, failedFolder, failed, "test-device", "Demo Traders")(null, emptyList())
        }
    }

    /**
     * Writes a receipt into the current inbox. The pin argument changes the seller PIN printed on
     * it, which the hold and stranger tests use.
     */
    private fun inbox(name: String, pin: String = "P051234567A") = receiptPdf(File(Folders.inbox(), name), pin = pin)

    /**
     * LoadDocCoroutine returns a Result, and getOrThrow makes a failed read fail the test at once.
     */
    private fun read(f: File): Doc = runBlocking { LoadDocCoroutine(f)(this).getOrThrow() }

    /**
     * Confirms the identifier's type as a receipt, as a person choosing the type would, so
     * filingDecision can file it. It needs an identifier to have been found.
     */
    private fun Doc.confirmReceipt() { docTypes = mapOf(identifierKey(identifier!!) to DocKind.RECEIPT.name) }

    private fun signedIn() = runBlocking { TorvarixApi(gateway.url).also { it.login("owner@example.com", "secret123") } }

    /**
     * Throws if the Doc has no hit for the role, which fails the test where a role must be
     * present.
     */
    private fun Doc.hit(role: Role): Hit = hits.first { it.role == role }

    @Test
    fun j5_aReceiptInInIsListedReadAndItsStoredRecipeReplayed() {
        val f = inbox("j5.pdf")
        val s = Screen()
        assertTrue(f in s.files.value, "pendingDocs lists IN")
        // owners maps each file's absolute path to its seller PIN, or a blank string when none is
        // read. The label gives the org's name when the PIN is a known org, or else the PIN with a
        // not-a-client note, and the boolean says which case applies.
        val owners = mutableStateOf(mapOf(f.absolutePath to Owners.sellerPin(f).orEmpty()))
        val orgs = OrgScope(listOf(Org(7, "Demo Traders", "P051234567A")), null)
        assertEquals("Demo Traders" to true, inspectorScreenOwnerLabel(orgs, owners, f))
        assertEquals("P051234567A — not a client yet" to false, inspectorScreenOwnerLabel(OrgScope.EMPTY, owners, f))

        val first = read(f)
        // Saving a recipe from this same receipt first is what lets s.load replay a mapping, and
        // the note naming earlier.pdf shows that it did.
        recipes.save(recipeFrom(first.inspected.grid, first.hits, first.lines, first.inspected.pageWidth, "", "2026-12-01T10:00:00Z",
            "earlier.pdf", true, docTypes = mapOf(identifierKey("FINAL RECEIPT") to DocKind.RECEIPT.name)))
        s.load(f)
        val d = assertNotNull(s.doc.value, s.error.value)
        assertFalse(s.busy.value)
        assertEquals(f, s.current.value)
        assertEquals("Applied the mapping approved on earlier.pdf", s.note.value)
        assertEquals(DocKind.RECEIPT, d.confirmedKind, "the recipe's confirmed type is replayed")
        assertEquals("P051234567A", d.hit(Role.SELLER_PIN).value)
        assertEquals(listOf("Widget", "Gadget"), d.lines.map { it.name })
        assertTrue(d.checks.isNotEmpty() && d.checks.all { it.holds }, d.checks.toString())
        assertTrue(d.image.width > 0)
        // With the replayed receipt type, an identifier and every check holding, the decision is
        // File.
        assertIs<Filing.File>(d.filing)
    }

    @Test
    fun j6_tapAssignsUnassignsAndADraggedWireReanchors() {
        val d = read(inbox("j6.pdf"))
        // k is the page-to-screen scale. Every offset passed to WordPick and the drag handlers is
        // a page coordinate times k, so the handlers must scale back by k to find the word.
        val k = 2f
        val ident = d.hit(Role.DOC_IDENT).words.first()
        // Removing the identifier leaves a hold that stays, so the steps below show that picking a
        // word brings filing back.
        d.unassign(ident)
        assertNull(d.identifier)
        assertTrue(assertIs<Filing.Hold>(d.filing).stays, "no identifier waits for a person")

        // A tap on the page picks the word under it; RolePicker's choice assigns it; the identifier takes the row.
        var picked: Word? = null
        // The tap lands on the word's centre: cx across, and the midpoint of y0 and y1 down.
        WordPick(d.inspected, k) { picked = it }(Offset(ident.cx * k, (ident.y0 + ident.y1) / 2 * k))
        assertEquals(ident, picked)
        d.assign(picked!!, Role.DOC_IDENT)
        assertEquals("FINAL RECEIPT", d.identifier)
        assertFalse(d.hit(Role.DOC_IDENT).bySystem)
        d.confirmReceipt()
        assertIs<Filing.File>(d.filing)

        // Drag the grand total's wire end onto the "Cash:" amount: the hit moves there.
        val total = d.hit(Role.GRAND_TOTAL)
        val end = total.words.last()
        val cash = d.inspected.grid.rows.first { it.text.startsWith("Cash") }.words.last()
        val dragging = mutableStateOf<Hit?>(null); val dragTo = mutableStateOf<Offset?>(null)
        // The drag starts on the right edge x1 of the hit's last word, and DragStartHandler puts
        // the hit found there into dragging.
        DragStartHandler(d, k, dragging, dragTo)(Offset(end.x1 * k, (end.y0 + end.y1) / 2 * k))
        assertEquals(total, dragging.value)
        dragTo.value = Offset(cash.cx * k, (cash.y0 + cash.y1) / 2 * k)
        // On release, the handler moves the grand total hit onto the word under dragTo, reads its
        // value, marks the hit as not found by the system and clears dragging.
        DragEndHandler(d.inspected, k, dragging, dragTo, d)()
        val moved = d.hit(Role.GRAND_TOTAL)
        assertEquals(listOf(cash), moved.words)
        // On this receipt the Cash amount is the same figure as the grand total.
        assertEquals("1160.00", moved.value)
        assertFalse(moved.bySystem)
        assertNull(dragging.value)

        // A card picks its hit's last word; Clear unassigns it.
        PickLastWordAction(moved) { d.unassign(it) }()
        assertTrue(d.hits.none { it.role == Role.GRAND_TOTAL })
    }

    @Test
    fun j7_approvedAndSentTheSignedCopyAndRecordLandInOut() {
        val f = inbox("j7.pdf")
        val s = Screen()
        // Nothing in the empty org scope blocks the send, so the receipt takes the whole path:
        // upload, signature and move to OUT.
        s.send(read(f).apply { confirmReceipt() }, signedIn())
        assertTrue(s.note.value.orEmpty().startsWith("Filed, signed"), s.note.value)
        assertFalse(s.sending.value)
        assertNull(s.doc.value, "the filed receipt leaves the inspector")
        assertTrue(s.saved.value.any { it.sourceFile == "j7.pdf" }, "the recipe is saved")
        // OUT now holds three files named from the base name: the original, the one ending " -
        // signed.pdf" and the one ending " - filed.txt". The inbox copy is gone.
        val out = File(s.outFolder.value!!)
        assertTrue(File(out, "j7.pdf").isFile)
        assertTrue(File(out, "j7 - signed.pdf").isFile)
        val record = File(out, "j7 - filed.txt").readText()
        assertTrue("Receipt signature:" in record && "Signed copy: j7 - signed.pdf" in record, record)
        assertFalse(f.exists())
        assertTrue(File(out, "j7.pdf") in s.processed.value, "the lists are rescanned")
    }

    @Test
    fun j8_deleteMovesToTheRecycleFolderAndRecipesListNewestFirst() {
        val f = inbox("j8.pdf")
        val s = Screen()
        s.load(f)
        // The delete button only records the file in deleting, which opens the confirmation.
        // Nothing is moved yet.
        deleteAction(s.doc.value!!, s.deleting)()
        assertEquals(f, s.deleting.value)
        CancelDeleteLambda(s.deleting)()
        assertNull(s.deleting.value)
        assertTrue(f.exists(), "cancel deletes nothing")

        inspectorRowDelete(f, s.deleting)
        runBlocking {
            // Confirming moves the file into recycleDir, clears deleting and the open document,
            // and rescans so that files no longer lists it. The note then says where the file
            // went.
            InspectorDeleteLambda(f, this, s.deleting, false, s.current, s.doc, s.folder, s.files, s.outFolder, s.processed,
                s.failedFolder, s.failed, recipes, s.saved, s.note, s.error)()
        }
        assertNull(s.deleting.value)
        assertFalse(f.exists())
        assertNull(s.doc.value)
        assertFalse(f in s.files.value)
        assertTrue(File(recycleDir(), "j8.pdf").isFile)
        assertEquals("Moved j8.pdf to ${recycleDir().absolutePath}", s.note.value)

        // A saved recipe's row finds its source receipt, even in the recycle folder, and opens it.
        val older = Recipe("A", approvedAt = "2026-01-01T00:00:00Z", sourceFile = "j8.pdf")
        val newer = Recipe("B", approvedAt = "2026-02-01T00:00:00Z")
        // RecipeByApprovedAtDesc puts the later approvedAt first, so B comes before A.
        assertEquals(listOf("B", "A"), listOf(older, newer).sortedWith(RecipeByApprovedAtDesc).map { it.issuer })
        // With null as the second argument, findReceipt still finds j8.pdf in the recycle folder,
        // where the delete put it.
        val src = assertNotNull(findReceipt(older.sourceFile, null))
        runBlocking {
            InspectorLoadAction(src, this, s.current, s.busy, s.error, s.hovered, s.picking, recipes, s.note, s.doc, older)()
        }
        assertEquals(src, s.doc.value?.inspected?.file)
        // A numbered copy is written and the found file removed, so the next lookup can only
        // succeed through j8 (2).pdf.
        File(recycleDir(), "j8 (2).pdf").writeBytes(src.readBytes())
        src.delete()
        assertEquals("j8 (2).pdf", findReceipt("j8.pdf", null)?.name, "a numbered copy stands in for a gone original")
    }

    @Test
    fun j9_processedListsFiledAndFailedNewestFirstWithTheirSidecars() {
        val out = Folders.out()!!; val failedDir = Folders.failed()!!
        // A null reason files the receipt into OUT. Its distinct PIN is read back later from the
        // signed copy's name.
        val filed = moveReceipt(inbox("j9a.pdf", pin = "P052222222C"), out, null).getOrThrow()
        File(out, "j9a - signed.pdf").writeBytes(filed.readBytes())
        File(out, "j9a - filed.txt").writeText("Receipt signature: SIG9\nSigned copy: j9a - signed.pdf\n")
        val printedCopy = moveReceipt(inbox("j9p.pdf"), out, null).getOrThrow()
        File(out, "j9p - printed.txt").writeText("1 Dec 2026, 10:15\n")
        // A short pause, so that the refused file is written after the others.
        Thread.sleep(20)
        // Giving a reason makes moveReceipt write a " - why.txt" file next to the failed receipt.
        val refused = moveReceipt(inbox("j9b.pdf"), failedDir, "The server did not accept this receipt.").getOrThrow()
        assertTrue(File(failedDir, "j9b - why.txt").isFile)
        // Dating the refused file five seconds after the filed one fixes the newest-first order
        // whatever the clock resolution.
        refused.setLastModified(filed.lastModified() + 5000)

        // processedDocs merges OUT and failed. A signed copy folds into its original's row, with
        // the filed record as its detail. A why file gives a failed row its detail, and a file
        // with a printed marker is left out.
        val rows = processedDocs()
        val a = rows.first { it.file == filed }
        assertTrue(a.filed)
        assertEquals(File(out, "j9a - signed.pdf"), a.signed)
        assertTrue(a.detail.orEmpty().startsWith("Receipt signature: SIG9"), a.detail)
        assertTrue(rows.none { it.file.name == "j9a - signed.pdf" }, "a signed copy is its original's row")
        val b = rows.first { it.file == refused }
        assertFalse(b.filed)
        assertEquals("The server did not accept this receipt.", b.detail)
        assertTrue(rows.indexOf(b) < rows.indexOf(a), "newest first")
        assertTrue(rows.none { it.file == printedCopy }, "what is on paper leaves the list")
        // Called on the signed copy, sellerPinOfProcessed still reports the PIN of j9a's receipt.
        assertEquals("P052222222C", Owners.sellerPinOfProcessed(File(out, "j9a - signed.pdf")))
    }

    @Test
    fun aHoldSaysWhyAndSendsNothing() {
        // This PIN matches no org and the type is never confirmed, so the filing holds.
        val f = inbox("hold.pdf", pin = "P059999999Z")
        val s = Screen()
        val d = read(f)
        // With a hold, no api is needed. send writes the hold's reason as the note, leaves the
        // file in IN and still saves the recipe.
        s.send(d, null)
        val hold = assertIs<Filing.Hold>(d.filing)
        assertEquals(hold.why, s.note.value)
        assertTrue("is not confirmed" in hold.why)
        assertTrue(f.exists(), "a held receipt stays in IN")
        assertFalse(s.sending.value)
        assertTrue(s.saved.value.any { it.sourceFile == "hold.pdf" }, "the mapping is saved even so")
    }

    @Test
    fun aSellerWhoIsNotYourBusinessIsNotSent() {
        val f = inbox("stranger.pdf", pin = "P058888888Y")
        val s = Screen()
        // The scope lists only one other client, so the seller's PIN is none of the orgs. The
        // mapping is saved and nothing is sent.
        s.send(read(f).apply { confirmReceipt() }, signedIn(), OrgScope(listOf(Org(101, "Client A", "P051111111B")), null))
        assertTrue(s.note.value.orEmpty().startsWith("Mapping saved on this till, but nothing was sent"), s.note.value)
        assertTrue(f.exists())
    }

    @Test
    fun aRefusalLandsInFailedWithItsWhy() {
        val f = inbox("refused.pdf")
        val s = Screen()
        s.send(read(f).apply { confirmReceipt() }, TorvarixApi(gateway.url))   // never signed in: the server refuses the upload
        assertTrue(s.note.value.orEmpty().startsWith("Saved on this till, but the server did not accept it"), s.note.value)
        assertNull(s.doc.value)
        val failedDir = File(s.failedFolder.value!!)
        assertTrue(File(failedDir, "refused.pdf") in s.failed.value)
        // The why file is named from the base name and begins with the refusal text.
        assertTrue(File(failedDir, "refused - why.txt").readText().startsWith("The server did not accept this receipt."))
        assertFalse(f.exists())
    }

    @Test
    fun anUnreadablePdfSaysWhyAndShowsNoDocument() {
        // The file stops in the middle of an object, so loading must fail with a message naming
        // the file and show no document.
        val f = File(Folders.inbox(), "cut.pdf").apply { writeText("%PDF-1.4\n1 0 obj") }
        val s = Screen()
        s.load(f)
        assertNull(s.doc.value)
        assertFalse(s.busy.value)
        assertTrue(s.error.value.orEmpty().startsWith("cut.pdf is not a complete PDF"), s.error.value)
        // Deleted so that later tests listing the inbox do not meet it.
        f.delete()
    }
}
