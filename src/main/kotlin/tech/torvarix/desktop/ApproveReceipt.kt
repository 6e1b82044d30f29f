package tech.torvarix.desktop

import java.io.File
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import tech.torvarix.core.TorvarixApi
import tech.torvarix.core.OrgScope
import tech.torvarix.core.Sale
import tech.torvarix.core.pdf.Filing
import tech.torvarix.core.pdf.Recipe
import tech.torvarix.core.pdf.RecipeStore
import tech.torvarix.core.pdf.recipeFrom

internal suspend fun approveReceipt(
    d: Doc,
    filingParts: List<String>,
    api: TorvarixApi?,
    orgs: OrgScope,
    businessMode: String,
    note: androidx.compose.runtime.MutableState<String?>,
    recipes: RecipeStore,
    saved: androidx.compose.runtime.MutableState<List<Recipe>>,
    current: androidx.compose.runtime.MutableState<File?>,
    doc: androidx.compose.runtime.MutableState<Doc?>,
    folder: androidx.compose.runtime.MutableState<String?>,
    files: androidx.compose.runtime.MutableState<List<File>>,
    outFolder: androidx.compose.runtime.MutableState<String?>,
    processed: androidx.compose.runtime.MutableState<List<File>>,
    failedFolder: androidx.compose.runtime.MutableState<String?>,
    failed: androidx.compose.runtime.MutableState<List<File>>,
    deviceId: String,
    filingAmount: String?,
    businessName: String,
    sending: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Whichever way this ends, the session is marked not busy in the finally below.
    try {

    val ok = d.checks.all { it.holds }
    // An empty checks list counts as all holding, so such a document is marked ok.
    val mapping = recipeFrom(d.inspected.grid, d.hits, d.lines, d.inspected.pageWidth, "", Instant.now().toString(), d.inspected.file.name, ok, filingParts, d.docTypes)
    // The mapping is filed under the seller PIN read from the receipt; without
    // one there is no issuer to file it under.
    if (mapping.issuer.isBlank()) {
        // Returns before anything is saved or sent.
        note.value = "Cannot save: no seller PIN is mapped, so there is no issuer to file this mapping under. Map the seller PIN and try again."
        return
    }
    note.value = withContext(Dispatchers.IO) { saveRecipe(recipes, mapping) }.fold(
        onSuccess = { "Saved as ${it.name}" },
        onFailure = { "Could not save: ${it.message}" },
    )
    // Reloaded whether or not the save succeeded, so the list always matches what is on disk.
    saved.value = withContext(Dispatchers.IO) { loadRecipes(recipes) }

    // The filing decision made for this document decides what happens next.
    when (val decision = d.filing) {
        is Filing.Hold -> {
            Diagnostics.log("approve: ${d.inspected.file.name} held — ${decision.why}", "WARN")
            note.value = decision.why
            return
        }
        is Filing.PrintOnly -> {
            val result = withContext(Dispatchers.IO) { printOnlyResult(d, decision) }
            // On success the result text itself is the message shown and logged.
            val msg = result.fold(onSuccess = { it }, onFailure = { "Not filed, and could not be moved or printed: ${it.message}" })
            Diagnostics.log("approve: $msg")
            note.value = msg
            // A failed move or print keeps the receipt open in the inspector so it can be retried.
            if (result.isSuccess) {
                current.value = null
                doc.value = null
                rescan(folder, files, outFolder, processed, failedFolder, failed)
            }
            return
        }
        is Filing.File -> Unit
    }

    // Sending needs a signed-in session.
    if (api == null) {
        note.value = "Saved on this till — sign in to send it to the server"
        return
    }

    // File it under the business whose seller PIN is on this receipt.
    val seller = mapping.sellerPin
    val owner = orgs.byPin(seller)
    // With no known businesses at all, an unmatched PIN does not stop the send; it goes out under
    // the session's own act-as tenant.
    if (owner == null && orgs.orgs.isNotEmpty()) {
        // The known businesses do not include this PIN, so nothing is sent.
        note.value = "Mapping saved on this till, but nothing was sent: the seller PIN on this receipt " +
            "($seller) is not a business you can file for. Set that business up in Tillbook first, " +
            "then approve it again."
        return
    }
    // Act as the receipt's business when it has a tenant, else the session's own
    // act-as tenant. When that business differs from the one being acted as, the
    // note says so.
    val actAs = owner?.tenantId ?: api.actTenant
    val using = orgs.acting
    // True only when both businesses are known and differ; an unmatched PIN or no acting business
    // leaves the note without the routing prefix.
    val crossBusiness = owner != null && using != null && owner != using
    val routedNote = if (crossBusiness) "Sent to ${owner.name} — the business printed on this receipt, not " +
        using.name + " you are acting as. " else ""
    Diagnostics.log("approve: ${d.inspected.file.name} → ${owner?.name ?: "(no business)"} (act-as ${actAs ?: "own"})")

    val pdf = withContext(Dispatchers.IO) { readPdf(d) }
    val sent = pdf.mapCatching { bytes ->
        withContext(Dispatchers.IO) { uploadDocument(api, d, bytes, deviceId, actAs) }
    }
    // Runs whether or not the upload was accepted.
    withContext(Dispatchers.IO) { putRecipe(api, mapping, recipes) }
    val upload = sent.getOrNull()
    // Null covers both a failed PDF render and a rejected upload; the reason comes from whichever
    // failed first.
    if (upload == null) {
        val why = sent.exceptionOrNull()?.message ?: "unknown error"
        note.value = "Saved on this till, but the server did not accept it: $why"
        // Moved to the failed folder with the reason.
        failTo(failedFolder, current, doc, folder, files, outFolder, processed, failed, d.inspected.file,
            "The server did not accept this receipt.\n\n$why")
        return
    }
    note.value = "Sent to the server (${upload.status}) — filing…"
    Diagnostics.log("approve: uploaded as document ${upload.id} (${upload.status}); confirming")

    // Filing yields the sale id that the signature lookup below uses.
    val filed = withContext(Dispatchers.IO) { confirmFiling(api, upload, actAs, filingAmount) }
    // A result with no sale id and no exception still stops here, with the default reason in the
    // note.
    val saleId = filed.getOrNull()?.saleId ?: run {
        // Uploaded but not filed; the note names what is still needed.
        val why = filed.exceptionOrNull()?.message ?: "it needs a decision on the web"
        note.value = "Sent to the server (${upload.status}), but not filed: $why"
        failTo(failedFolder, current, doc, folder, files, outFolder, processed, failed, d.inspected.file,
            "Uploaded to the server as document ${upload.id}, but not filed.\n\n$why\n\nFinish it on the web, or fix the receipt and read it again.")
        return
    }

    // Wait for KRA to sign it: up to 20 tries, 3 seconds apart. No signature,
    // no signed copy.
    var sale: Sale? = null
    // Stops waiting once a fetch returns a non-blank receipt signature; later turns skip without
    // fetching. With no signature, this makes 20 fetches and sleeps 3 s after each, about 60 s in
    // all before giving up.
    repeat(20) {
        if (sale != null) return@repeat
        val s = withContext(Dispatchers.IO) { loadSale(api, saleId, actAs) }
        if (!s?.receiptSignature.isNullOrBlank()) sale = s else delay(3000)
    }
    val signed = sale ?: run {
        note.value = "Filed (sale $saleId). KRA has not signed it yet — the signed copy will not be " +
            "written until it does."
        return
    }
    val out = outFolder.value ?: run {
        note.value = "Filed and signed (${signed.receiptSignature}). Choose an OUT folder to save signed copies."
        return
    }
    // Falls back to the offline URL when the torvaRix URL is null or blank.
    val qr = signed.torvarixUrl?.takeIf { it.isNotBlank() } ?: signed.offlineUrl
    Diagnostics.log("approve: signed ${signed.receiptSignature}; writing the signed copy")

    // A test filing carries a TEST watermark.
    val testMark = if (businessMode == "TEST") "TEST" else null
    val landedFile = withContext(Dispatchers.IO) { landFile(d, out) }
    // A blank paper-size setting is passed on as null rather than as an empty string.
    val paperSize = Folders.paperSize().ifBlank { null }
    val stamped = landedFile.mapCatching { f ->
        withContext(Dispatchers.IO) { writeSignedPdf(f, signed, qr, out, testMark, paperSize) }
    }
    // Recorded only when the receipt landed in OUT; the stamp result goes along even when
    // stamping failed.
    landedFile.getOrNull()?.let { f ->
        withContext(Dispatchers.IO) { writeSignedRecord(f, signed, qr, owner, businessName, stamped) }
    }

    // Print the signed copy; the result names where it went, or null.
    Diagnostics.log("approve: signed copy written; auto-print=${Printing.autoPrint()}")
    // Gets the stamp result whether or not stamping succeeded, so a failed stamp reaches the print
    // step too.
    val printedTo = withContext(Dispatchers.IO) { printRecord(stamped, signed) }
    Diagnostics.log("approve: done (${printedTo ?: "not printed"})")

    // The routing prefix is empty unless the receipt was filed for a business other than the one
    // being acted as.
    note.value = routedNote + stamped.fold(
        onSuccess = { f -> "Filed, signed ${signed.receiptSignature} — saved ${f.name} to " +
            "the OUT folder${printedTo?.let { ", $it" } ?: ""}" },
        onFailure = { "Filed and signed ${signed.receiptSignature}, but the signed copy failed: " +
            "${it.message}" },
    )
    // Once the copy has landed the receipt leaves the inspector; the folders are
    // rescanned either way.
    if (landedFile.isSuccess) {
        current.value = null
        doc.value = null
    }
    rescan(folder, files, outFolder, processed, failedFolder, failed)
    } finally {
        // Clears the busy flag on every return path and when an exception is thrown.
        sending.value = false
    }
}
