/*
 * Provides the Documents screen and the file helpers behind it: receipts wait in IN, are filed to
 * OUT or moved to the failed folder with a "- why.txt" note, and are listed back from those
 * folders together with their sidecar text files. DocumentsScreen owns all screen state as
 * remembered MutableStates and hands them to top-level functions such as inspectorScreenLoad,
 * rescan and failTo, which write into them. A loop re-lists the folders every five seconds.
 * Opening a receipt reads it on the IO dispatcher and replays any recipe already saved for its
 * issuer. The page view draws the scaled page with one card per anchored value, and the right
 * panel lists the arithmetic checks, the values by kind and the item lines.
 */
package tech.torvarix.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Desktop
import java.io.File
import java.time.Instant
import java.util.Locale
import kotlin.io.copyTo
import kotlin.io.extension
import kotlin.io.nameWithoutExtension
import kotlin.io.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tech.torvarix.core.AppHome
import tech.torvarix.core.OrgScope
import tech.torvarix.core.TorvarixApi
import tech.torvarix.core.pdf.Hit
import tech.torvarix.core.pdf.Recipe
import tech.torvarix.core.pdf.RecipeStore
import tech.torvarix.core.pdf.Role
import tech.torvarix.core.pdf.Word
import tech.torvarix.core.pdf.applyRecipe
import tech.torvarix.core.pdf.identifierKey
import tech.torvarix.core.pdf.issuerFingerprint
import tech.torvarix.core.pdf.issuerKey

/** The Documents screen's palette. */
internal object C {
    val ink = Color(0xFF0F1B26)
    val faint = Color(0xFF96A0AC)
    val green = Color(0xFF31B77B)
    val red = Color(0xFFC0392B)
}

/** The window's primary colour. */
internal val Green = C.green
internal val WarnC = Color(0xFFB3541E)
internal val MutedC = Color(0xFF7A8798)

/**
 * Top-level aliases of the C palette; the panels in this file use these names rather than C
 * directly.
 */
internal val InkC = C.ink
internal val FaintC = C.faint
internal val GreenC = C.green
internal val RedC = C.red

@Composable
private fun ValuesPanel(doc: Doc?, modifier: Modifier) {
    Column(
        modifier.background(Color(0xFFF8FAF8)).verticalScroll(rememberScrollState()).padding(14.dp)
    ) {
        // A local copy of the parameter, so the branches below test and use one stable reference.
        val d = doc
        if (d == null) {
            Text("Nothing read yet.", color = FaintC, fontSize = 12.sp)
        } else {
            Text("ARITHMETIC", color = FaintC, fontSize = 9.sp,
                fontFamily = FontFamily.Monospace)
            Spacer(Modifier.height(5.dp))
            // No checks is not a pass.
            if (d.checks.isEmpty()) Text(
                "No relationships to check on this document — so nothing here proves the read.",
                color = Color(0xFF8C5E08), fontSize = 11.sp,
            )
            // Each check shows a tick or a cross coloured by holds; the expected/found line is
            // added only for a failed check, so a passing check takes a single line.
            for (c in d.checks) Row(
                Modifier.fillMaxWidth().padding(vertical = 2.dp)
            ) {
                Text(if (c.holds) "✓" else "✕",
                    color = if (c.holds) GreenC else RedC,
                    fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(6.dp))
                Column {
                    Text(c.name, color = InkC, fontSize = 11.sp)
                    if (!c.holds) Text("expected ${c.expected}, found ${c.found}",
                        color = RedC, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                }
            }

            Spacer(Modifier.height(14.dp))
            // The groups come in the fixed order parties, document, money, tax. Hits of kind TABLE
            // are not listed here; the item rows below come from d.lines instead.
            group("PARTIES", d.hits.filter { it.role.kind == Role.Kind.PARTY })
            group("DOCUMENT", d.hits.filter { it.role.kind == Role.Kind.DOC })
            group("MONEY", d.hits.filter { it.role.kind == Role.Kind.MONEY })
            group("TAX", d.hits.filter { it.role.kind == Role.Kind.TAX })

            Spacer(Modifier.height(12.dp))
            // The count in the heading is the number of parsed lines, so an empty list still shows
            // "ITEMS (0)" with no rows under it.
            Text("ITEMS (${d.lines.size})", color = FaintC, fontSize = 9.sp,
                fontFamily = FontFamily.Monospace)
            Spacer(Modifier.height(4.dp))
            for (l in d.lines) Row(Modifier.fillMaxWidth().padding(vertical = 2.dp),
                verticalAlignment = Alignment.Top) {
                // Numbers stay pinned to the right so the columns line up down the page.
                Text(l.name, Modifier.weight(0.52f), color = InkC, fontSize = 11.sp,
                    lineHeight = 14.sp)
                Spacer(Modifier.width(6.dp))
                // Quantity and rate share one single-line cell; with weights 0.52, 0.28 and 0.20
                // the three cells split the row's full width.
                Text("${l.qty} × ${l.rate}",
                    Modifier.weight(0.28f), color = FaintC, fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace, textAlign = TextAlign.End, maxLines = 1)
                Spacer(Modifier.width(6.dp))
                Text(l.amount, Modifier.weight(0.20f), color = InkC, fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace, textAlign = TextAlign.End, maxLines = 1)
            }
        }
    }
}

@Composable
private fun ColumnScope.group(title: String, hits: List<Hit>) {
    // Returning early means an empty group prints neither its title nor its trailing spacer.
    if (hits.isEmpty()) return
    Text(title, color = FaintC, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
    Spacer(Modifier.height(4.dp))
    for (h in hits) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The label takes 40% of the row and the value the remaining 60%, right-aligned, so
            // values line up on the right edge.
            Column(Modifier.weight(0.40f)) {
                // A tax line carries its own label; every other hit shows its role's label.
                val nameLabel = if (h.role == Role.TAX_LINE) h.label else h.role.label
                Text(nameLabel, color = InkC, fontSize = 11.sp, lineHeight = 14.sp)
                // Marks values that were not set by the system.
                if (!h.bySystem) Text("set by you", color = GreenC, fontSize = 9.sp, lineHeight = 11.sp)
            }
            Spacer(Modifier.width(8.dp))
            // The value is coloured by its role's kind, falling back to ink.
            Text(
                h.value,
                Modifier.weight(0.60f),
                color = RoleColour[h.role.kind] ?: InkC,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.End,
                lineHeight = 14.sp,
            )
        }
    }
    Spacer(Modifier.height(10.dp))
}

/**
 * Fallback swatch used when a role's kind has no entry in RoleColour.
 */
internal val Unclaimed = Color(0xFF4A4E58)

/**
 * One swatch per role kind, so the picker tells the roles of one kind apart only by label.
 */
internal val RoleColour = mapOf(
    Role.Kind.PARTY to Color(0xFF3EC7C0),
    Role.Kind.DOC to Color(0xFFE4B649),
    Role.Kind.TABLE to Color(0xFF7BC85E),
    Role.Kind.TAX to Color(0xFFE5745A),
    Role.Kind.MONEY to Color(0xFF9B8CE0),
)

/** Structured assignment — one-click move from any role to any role. */
@Composable
private fun RolePicker(word: Word, current: Role, onDismiss: () -> Unit, onChoose: (Role?) -> Unit) {
    // Dismissing or pressing Cancel calls only onDismiss; Clear calls onChoose(null), which the
    // caller treats as removing the word's role.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onChoose(null) }) { Text("Clear") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("\"${word.text}\"", fontSize = 15.sp, fontFamily = FontFamily.Monospace) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("What is this on the document?", color = FaintC, fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
                // DOC_TYPE is never offered as a row, so the caller can pass it as current when a
                // word has no role and no row appears bold.
                Role.entries.filter { it != Role.DOC_TYPE }.forEach { r ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onChoose(r) }.padding(vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The swatch uses the kind's colour, so roles of the same kind show the
                        // same colour here.
                        Box(Modifier.size(9.dp).clip(RoundedCornerShape(2.dp))
                            .background(RoleColour[r.kind] ?: Unclaimed))
                        Spacer(Modifier.width(8.dp))
                        Text(
                            r.label, color = InkC, fontSize = 13.sp,
                            fontWeight = if (r == current) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                }
            }
        },
    )
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun CollapsedRail(label: String, toRight: Boolean, onExpand: () -> Unit) {
    // Hover state is set on pointer Enter and cleared on Exit, and it only changes the rail's
    // background tint.
    var hovered by remember { mutableStateOf(false) }
    Column(
        Modifier
            .width(30.dp)
            .fillMaxHeight()
            .background(if (hovered) Color(0xFFE4EFE9) else Color(0xFFF2F5F1))
            .onPointerEvent(PointerEventType.Enter) { hovered = true }
            .onPointerEvent(PointerEventType.Exit) { hovered = false }
            .clickable(onClick = onExpand),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(10.dp))
        // a small chevron showing the direction the panel opens to
        Surface(shape = RoundedCornerShape(4.dp), color = GreenC) {
            Box(Modifier.size(22.dp, 20.dp), contentAlignment = Alignment.Center) {
                Text(
                    if (toRight) "»" else "«", color = Color.White, fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        Spacer(Modifier.height(9.dp))
        // the label, written vertically one character per line, reading downward
        label.forEach { ch ->
            Text(
                ch.toString(), color = InkC.copy(alpha = 0.55f),
                fontSize = 9.sp, fontFamily = FontFamily.Monospace, lineHeight = 11.sp
            )
        }
    }
}

/**
 * The entries and their order in the paper dropdown; guessPaperSize returns only names from this
 * list.
 */
private val PAPER_SIZES = listOf("Thermal 58mm", "Thermal 80mm", "A5", "A4", "Letter")

private fun guessPaperSize(pageWidth: Float, pageHeight: Float): String {
    // The shorter side is used, so a landscape page is judged like a portrait one. For example
    // width 800 and height 226 give w = 226, which falls in the second band and yields "Thermal
    // 80mm".
    val w = minOf(pageWidth, pageHeight)
    return when {
        w < 190 -> "Thermal 58mm"
        w < 350 -> "Thermal 80mm"
        w < 500 -> "A5"
        w < 600 -> "A4"
        else -> "Letter"
    }
}

@Composable
private fun PaperSizePicker(current: String, onSet: (String) -> Unit) {
    // The menu stays closed until the button is pressed; choosing an entry reports it through
    // onSet and closes the menu.
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(onClick = { open = true }) {
            Text("Paper: $current", color = InkC, fontSize = 11.sp)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            PAPER_SIZES.forEach { s ->
                DropdownMenuItem(text = { Text(s) }, onClick = { onSet(s); open = false })
            }
        }
    }
}

/**
 * A dropdown that shows the current amount on a button and lists the options to pick from.
 */
@Composable
internal fun AmountPicker(
    options: List<AmountOption>,
    current: AmountOption?,
    modifier: Modifier = Modifier,
    onPick: (AmountOption) -> Unit,
) {
    // Same open/close pattern as PaperSizePicker. With no current option the button reads
    // "Choose…", and a long label and value are cut to one line with an ellipsis.
    var open by remember { mutableStateOf(false) }
    Box(modifier = modifier) {
        OutlinedButton(
            onClick = { open = true },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(
                text = current?.let { "${it.label}: ${it.value}" } ?: "Choose…",
                fontSize = 10.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
        ) {
            options.forEach { opt ->
                DropdownMenuItem(
                    text = {
                        Column {
                            Text(opt.label)
                            Text(
                                opt.value,
                                fontSize = 10.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    },
                    onClick = {
                        onPick(opt)
                        open = false
                    },
                )
            }
        }
    }
}

/**
 * Border colour shared by CollapseButton and the value cards in DocPage.
 */
private val Hairline = Color(0xFFE7E0D1)

/** A small bordered chip button showing [glyph], with a subtle tint while hovered. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun CollapseButton(glyph: String, onClick: () -> Unit) {
    // Hover only tints the background and the glyph; the click is passed straight to onClick.
    var hover by remember { mutableStateOf(false) }
    Surface(
        shape = RoundedCornerShape(4.dp),
        color = if (hover) Color(0xFFE4EFE9) else Color.Transparent, // very light green wash on hover
        border = BorderStroke(1.dp, Hairline),
        modifier = Modifier.size(24.dp, 20.dp)
            .onPointerEvent(PointerEventType.Enter) { hover = true }
            .onPointerEvent(PointerEventType.Exit) { hover = false }
            .clickable { onClick() }
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(glyph, color = if (hover) GreenC else FaintC, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Moves a receipt PDF into [dest], giving it a numbered name if one with the same name is already there,
 * and writes [reason], if given, into a note beside it. The move fails, and the copy is removed again,
 * when the original cannot be deleted.
 */
internal fun fileAway(original: File, dest: File, reason: String?): Result<File> = runCatching {
    // mkdirs makes any missing parent folders first, so a new destination such as OUT/not filed
    // can be used directly.
    dest.mkdirs()
    var target = File(dest, original.name)
    var n = 2
    // Numbering starts at 2 and counts up until a free name is found: if receipt.pdf and receipt
    // (2).pdf already exist, the copy becomes receipt (3).pdf. Because the loop ends on a free
    // name, copyTo never meets an existing target.
    while (target.exists()) {
        target = File(dest, "${original.nameWithoutExtension} ($n).${original.extension}")
        n++
    }
    // The move is a copy followed by a delete, so for a moment the file exists in both places.
    original.copyTo(target)
    if (!original.delete()) {
        // The original is still in place (for example, open in a viewer), so take the copy back out
        // rather than leave the receipt in two folders.
        target.delete()
        // error throws inside runCatching, so the caller gets a failed Result carrying this
        // message rather than an exception.
        error("${original.name} is open in another program (a PDF viewer?), so Windows would not let it " +
            "be moved. Close it and it will be picked up on the next pass.")
    }
    // The reason is written as a small note beside the filed receipt.
    if (reason != null) File(target.parentFile, "${target.nameWithoutExtension} - why.txt").writeText("${reason.trimEnd()}\n")
    // The Result holds the final, possibly renumbered, location.
    target
}

/** Number of receipt PDFs waiting in the in folder. */
fun pendingReceipts(): Int = inFolder()?.listFiles { f -> f.isFile && f.name.lowercase().endsWith(".pdf") }?.size ?: 0
/** The watcher's folders, as resolved by [Folders]. */
fun inFolder(): File? = Folders.inbox()
/**
 * Like inFolder, these are null when Folders has no path for them, and callers treat null as an
 * empty folder.
 */
fun outFolder(): File? = Folders.out()
fun failedFolder(): File? = Folders.failed()

/** Files [original] away into [dest] with [reason]; the result holds the moved file. */
fun moveReceipt(original: File, dest: File, reason: String?): Result<File> = fileAway(original, dest, reason)

/**
 * The message for a PDF that couldn't be read. A file under 2 KB or cut off mid-stream is reported
 * as an incomplete print job; anything else as a plain read error.
 */
fun unreadable(f: File, e: Throwable): String {
    // If reading the length throws, size becomes -1, which is outside 0..2047, so that case can
    // only reach the incomplete-file message through the End-of-File text. File.length also
    // reports 0 for a file that is no longer there.
    val size = runCatching { f.length() }.getOrDefault(-1L)
    val msg = e.message.orEmpty()
    // A 900-byte file, or any file whose error message mentions End-of-File whatever its size,
    // gets the incomplete-print-job message; a 50 KB file that fails for another reason gets the
    // plain read error.
    return if (size in 0..2047 || msg.contains("End-of-File", ignoreCase = true)) {
        "${f.name} is not a complete PDF (only $size bytes on disk): the print job that made it failed or was cut short, so there is no receipt in it to read. Print the receipt again from the POS. This file can be deleted." +
            (if (msg.isNotBlank()) "\n\n($msg)" else "")
    } else {
        "Could not read ${f.name} as a PDF: ${msg.ifBlank { e.javaClass.simpleName }}"
    }
}

/**
 * Moves one unreadable file under OUT/not filed/ and prints it, unless it has been printed already.
 */
fun printWithoutFiling(original: File, why: String): Result<String> = runCatching {
    // With no OUT folder, error ends the whole call as a failed Result before anything is moved.
    val out = Folders.out() ?: error("No OUT folder is set")
    val home = File(out, "not filed")
    // getOrThrow passes a failed move on as this call's failure, so nothing is printed when the
    // file stayed where it was.
    val file = fileAway(original, home, why).getOrThrow()
    // A print time already recorded for the moved file skips printing, so running this again does
    // not print a second copy.
    val print = if (Printing.printedAt(file) != null) {
        "already printed"
    } else {
        // A print failure does not fail the Result; it only changes the wording of the returned
        // message.
        Printing.print(file)
            .fold(onSuccess = { "printed on $it" }, onFailure = { "not printed: ${it.message}" })
    }
    "${original.name}: $why Moved to ${home.absolutePath}; $print."
}

/** The signed copies in OUT, newest first. */
fun signedCopies(): List<File> =
    outFolder()?.listFiles { f ->
        f.isFile && f.name.lowercase().endsWith(" - signed.pdf")
    }?.sortedByDescending { it.lastModified() } ?: emptyList()

/**
 * Find the file [name] refers to, in the watched folder, IN, OUT, the failed folder or the recycle
 * bin. If the exact name isn't there, take the first `name (N).ext` copy by name.
 */
fun findReceipt(name: String, watched: String?): File? {
    // A blank name returns null at once instead of matching a folder itself.
    if (name.isBlank()) return null
    // The search order is the watched folder, then IN, OUT, failed and the recycle folder; any of
    // them that is null is left out.
    val dirs = listOfNotNull(
        watched?.let(::File), inFolder(), outFolder(), failedFolder(), recycleDir(),
    )
    // An exact name match in an earlier folder wins over any match in a later one.
    dirs.firstNotNullOfOrNull { File(it, name).takeIf(File::isFile) }?.let { return it }
    // For a name with no dot, the stem is the whole name and the extension defaults to "pdf".
    val stem = name.substringBeforeLast('.')
    val ext = name.substringAfterLast('.', "pdf")
    // The fallback takes the first folder that has any numbered copy and, within it, the smallest
    // name in string order, so "x (10).pdf" comes before "x (2).pdf".
    return dirs.firstNotNullOfOrNull { dir ->
        dir.listFiles { f -> f.isFile && f.name.startsWith("$stem (") && f.name.endsWith(".$ext") }
            ?.minByOrNull { it.name }
    }
}

/** The PDFs waiting in IN, newest first. */
fun pendingDocs(): List<File> =
    inFolder()?.listFiles { f ->
        f.isFile && f.name.lowercase().endsWith(".pdf")
    }?.sortedByDescending { it.lastModified() } ?: emptyList()

/** When the watcher last touched its heartbeat file, or null if there is none. */
fun watcherLastSeen(): Instant? =
    AppHome.file("watch.heartbeat").takeIf(File::isFile)
        ?.let { Instant.ofEpochMilli(it.lastModified()) }

/** The filed receipts in OUT and the failed ones, newest first. */
fun processedDocs(): List<ProcessedDoc> {
    /** The PDFs in [dir], newest first, skipping anything stamped printed.txt. */
    fun pdfs(dir: File?): List<File> =
        runCatching {
            // The listing is wrapped in runCatching, so a folder that throws while being read
            // counts as empty.
            dir?.listFiles { f ->
                f.isFile && f.name.lowercase().endsWith(".pdf") &&
                    !File(f.parentFile, "${f.nameWithoutExtension} - printed.txt").exists() // already on paper
            }?.sortedByDescending { it.lastModified() }
        }.getOrNull().orEmpty()

    // Files that already have a "- printed.txt" note were left out above, so they take no part in
    // the pairing below.
    val out = pdfs(outFolder())
    // Keyed by stem so each unsigned working copy finds its own signed partner.
    val signedByStem = out.filter { it.nameWithoutExtension.endsWith(" - signed") }
        .associateBy { it.nameWithoutExtension.removeSuffix(" - signed") }
    // A signed copy whose unsigned working copy is there isn't its own row; it's attached to that row.
    val filed = out
        .filter { f -> !(f.nameWithoutExtension.endsWith(" - signed") && f.nameWithoutExtension.removeSuffix(" - signed") in out.map { it.nameWithoutExtension }) }
        .map { f ->
            ProcessedDoc(
                file = f,
                filed = true,
                detail = sidecar(f, " - filed.txt"),
                signed = signedByStem[f.nameWithoutExtension],
            )
        }
    // Failed rows carry the "- why.txt" note that fileAway writes, and they have no signed
    // partner.
    val failed = pdfs(failedFolder())
        .map { f -> ProcessedDoc(f, false, sidecar(f, " - why.txt")) }
    // Filed and failed rows are merged into one list ordered by modification time, newest first.
    return (filed + failed).sortedByDescending { it.file.lastModified() }
}

/** Open [f] with the desktop's default app. */
fun openOnDesktop(f: File): Result<Unit> = runCatching {
    val desktop = Desktop.getDesktop()
    require(desktop.isSupported(Desktop.Action.OPEN)) { "This desktop cannot open files for us." }
    desktop.open(f)
}

/**
 * Opens f: the state changes before launch take effect at once, so the UI shows the busy text and
 * drops any hover or open role picker left from the previous document.
 */
internal fun CoroutineScope.inspectorScreenLoad(current: MutableState<File?>, busy: MutableState<Boolean>, error: MutableState<String?>, hovered: MutableState<Word?>, picking: MutableState<Word?>, recipes: RecipeStore, note: MutableState<String?>, doc: MutableState<Doc?>, f: File) {
    current.value = f; busy.value = true; error.value = null; hovered.value = null; picking.value = null
    launch {
        // The file is read on the IO dispatcher, and loaded is a Result that either holds the
        // document or the reason it could not be read.
        val loaded = withContext(Dispatchers.IO, LoadDocCoroutine(f))
        loaded.onSuccess { d ->
            // Replay the mapping already approved for this issuer, if there is one.
            val fingerprint = issuerFingerprint(d.inspected.grid, d.inspected.extraction.hits)
            // The issuer fingerprint is a pair turned into a single key; when no recipe is stored
            // under that key, the document keeps the hits it was read with.
            recipes.load(issuerKey(fingerprint.first, fingerprint.second))?.let { known ->
                val r = applyRecipe(known, d.inspected.grid, d.inspected.extraction, d.inspected.pageWidth)
                // The recipe's hits replace the read ones, and its docTypes are copied onto the
                // document before it is published.
                d.hits = r.hits
                d.appliedRecipe = known
                d.docTypes = known.docTypes
                note.value = "Applied the mapping approved on ${known.sourceFile}"
            }
            // doc is set only after any recipe has been applied, so the page never shows the
            // unmapped hits first.
            doc.value = d
        }.onFailure { e -> error.value = unreadable(f, e); doc.value = null }
        // Runs after success and failure alike, so the busy text always clears.
        busy.value = false
    }
}

/** The regular `.pdf` files directly inside [dir]; empty when [dir] is null or cannot be listed. */
private fun pdfs(dir: File?): List<File> =
    dir?.listFiles { x: File -> x.isFile && x.name.lowercase(Locale.ROOT).endsWith(".pdf") }?.toList() ?: emptyList()

/** Trimmed text of the file next to [f] named after it with [suffix], or null when it is absent or unreadable. */
private fun sidecar(f: File, suffix: String): String? =
    File(f.parentFile, f.nameWithoutExtension + suffix).takeIf { it.isFile }?.let { runCatching { it.readText().trim() }.getOrNull() }

/** Re-reads the IN, OUT and FAILED folders and what is in them. */
internal fun rescan(
    folder: MutableState<String?>, files: MutableState<List<File>>,
    outFolder: MutableState<String?>, processed: MutableState<List<File>>,
    failedFolder: MutableState<String?>, failed: MutableState<List<File>>,
) {
    // IN uses pendingDocs, sorted newest first, while OUT and FAILED use the local pdfs listing,
    // which keeps listing order. A null folder gives a null path and an empty list.
    folder.value = Folders.inbox()?.absolutePath; files.value = pendingDocs()
    outFolder.value = Folders.out()?.absolutePath; processed.value = pdfs(Folders.out())
    failedFolder.value = Folders.failed()?.absolutePath; failed.value = pdfs(Folders.failed())
}

/** Moves [f] to FAILED with [why] beside it, closes it when it moved, and rescans. */
internal fun failTo(
    failedFolder: MutableState<String?>, current: MutableState<File?>, doc: MutableState<Doc?>,
    folder: MutableState<String?>, files: MutableState<List<File>>, outFolder: MutableState<String?>,
    processed: MutableState<List<File>>, failed: MutableState<List<File>>, f: File, why: String,
) {
    // With no failed folder set, moved is null, so the open document stays open and only the
    // rescan happens.
    val moved = failedFolder.value?.let { moveReceipt(f, File(it), why) }
    // The document is closed only when the move succeeded; after a failed move it stays open.
    if (moved?.isSuccess == true) { current.value = null; doc.value = null }
    rescan(folder, files, outFolder, processed, failedFolder, failed)
}

internal fun setInspectorNote(note: MutableState<String?>, text: String?) { note.value = text }

internal fun setDeleting(deleting: MutableState<File?>, f: File?) { deleting.value = f }

internal fun setOpeningMessage(opening: MutableState<String?>, message: String?) { opening.value = message }

internal fun inspectorRowDelete(f: File, deleting: MutableState<File?>) { deleting.value = f }

/** Who [f] is from, by the seller PIN read from it, and whether that is a business you file for. */
internal fun inspectorScreenOwnerLabel(orgs: OrgScope, owners: MutableState<Map<String, String>>, f: File): Pair<String, Boolean> {
    // A file not yet in the owners map is still being read and is reported as a client, so it is
    // not flagged while its PIN loads.
    val pin = owners.value[f.absolutePath] ?: return "reading…" to true
    // The owner lookup stores an empty string when no PIN was found, which is what this branch
    // catches.
    if (pin.isBlank()) return "no seller PIN found" to false
    return orgs.byPin(pin)?.let { it.name to true } ?: ("$pin — not a client yet" to false)
}

/** The cards of the anchored hits, top to bottom, each level with its word unless the one above is in the way. */
private fun placeCards(hits: List<Hit>, k: Float, cardH: Float): List<Pair<Hit, Float>> {
    // next is the first y a card may start at, so cards never overlap.
    var next = 0f
    return hits.filter { it.anchored }.sortedBy { it.y }.map { h ->
        val ty = maxOf(next, h.y * k - cardH / 4)
        next = ty + cardH + 4f
        h to ty
    }
}

/** The open receipt: its identifier, type and paper size over the page, with a card and wire per value. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun DocPage(d: Doc, hovered: MutableState<Word?>, picking: MutableState<Word?>, dragging: MutableState<Hit?>, dragTo: MutableState<Offset?>) {
    val ins = d.inspected
    // An empty stored paper size means none was chosen, so the picker falls back to a guess from
    // the page dimensions.
    var paper by remember { mutableStateOf(Folders.paperSize()) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            IdentifierChip(d.identifier)
            // The type picker is enabled only when the document has an identifier, because the
            // choice is stored under that identifier's key.
            DocTypePicker(d.confirmedKind, enabled = d.identifier != null) { kind ->
                d.identifier?.let { d.docTypes = d.docTypes + (identifierKey(it) to kind.name) }
            }
            // A pick is saved through Folders and also kept locally, so the button updates at
            // once.
            PaperSizePicker(paper.ifBlank { guessPaperSize(ins.pageWidth, ins.pageHeight) }) { Folders.setPaperSize(it); paper = it }
        }
        BoxWithConstraints(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(10.dp)) {
            val density = LocalDensity.current.density
            // All sizes are in pixels here: the dp values are multiplied by density, and results
            // are divided by density again when turned back into dp.
            val cardW = 180f * density; val cardGap = 56f * density; val cardH = 48f * density
            // k maps page units to pixels. With density 1, a 1000 px width and a page 600 wide:
            // (1000 - 56 - 180) / 600 = 1.27. A page 200 wide gives 3.82, which is clamped down to
            // 2.
            val k = ((constraints.maxWidth - cardGap - cardW) / ins.pageWidth).coerceIn(0.6f * density, 2f * density)
            val pageW = ins.pageWidth * k; val pageH = ins.pageHeight * k
            val placed = placeCards(d.hits, k, cardH)
            // The box is as tall as whichever is longer, the page or the bottom of the last card,
            // so low cards are not cut off.
            val contentH = maxOf(pageH, (placed.lastOrNull()?.second ?: 0f) + cardH)
            val onHover: (Word?) -> Unit = { hovered.value = it }
            Box(Modifier.size(((pageW + cardGap + cardW) / density).dp, (contentH / density).dp)) {
                Image(d.image, null, Modifier.size((pageW / density).dp, (pageH / density).dp), contentScale = ContentScale.FillBounds)
                // The canvas covers the image and the card column; the pointerInput blocks are
                // keyed on d and k, so they restart with new values when the document or the scale
                // changes.
                Canvas(
                    Modifier.matchParentSize()
                        .pointerInput(d, k) { detectTap(ins, k) { picking.value = it } }
                        .pointerInput(d, k) { detectDrag(d, k, dragging, dragTo, ins) }
                        .onPointerEvent(PointerEventType.Move, onEvent = HoverPointerHandler(onHover, ins, k))
                        .onPointerEvent(PointerEventType.Exit, onEvent = ClearHoverHandler(onHover)),
                    onDraw = CanvasPainter(k, pageW, cardGap, cardW, contentH, d, placed, cardH, hovered.value, dragging, dragTo, ins),
                )
                // Cards sit in a column to the right of the page, a gap away, at the heights
                // placeCards computed.
                placed.forEach { (h, ty) ->
                    Box(
                        Modifier.offset(((pageW + cardGap) / density).dp, (ty / density).dp)
                            .size((cardW / density).dp, (cardH / density).dp)
                            .background(Color.White).border(1.dp, Hairline)
                            .onPointerEvent(PointerEventType.Enter, onEvent = HoverHandler(onHover, h))
                            .onPointerEvent(PointerEventType.Exit, onEvent = HoverClearListener(onHover))
                            .clickable(onClick = PickLastWordAction(h) { picking.value = it }),
                    ) { HitRowContent(RoleColour[h.role.kind] ?: Unclaimed, true, h)() }
                }
            }
        }
    }
}

@Composable
private fun SectionTitle(title: String) {
    Spacer(Modifier.height(12.dp))
    Text(title, color = FaintC, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
    Spacer(Modifier.height(4.dp))
}

/**
 * The Documents screen: the folder, the receipts waiting in IN, the saved recipes and the processed
 * files on the left; the open receipt's page in the middle; its values and the approve bar on the right.
 */
@Composable
fun DocumentsScreen(api: TorvarixApi?, orgs: OrgScope, businessName: String, businessMode: String, deviceId: String) {
    val scope = rememberCoroutineScope()
    // The recipe store is created once per composition and shared by loading, filing and deleting.
    val recipes = remember { RecipeStore(AppHome.file("recipes")) }
    val current = remember { mutableStateOf<File?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val note = remember { mutableStateOf<String?>(null) }
    val hovered = remember { mutableStateOf<Word?>(null) }
    val picking = remember { mutableStateOf<Word?>(null) }
    val doc = remember { mutableStateOf<Doc?>(null) }
    val saved = remember { mutableStateOf(emptyList<Recipe>()) }
    val folder = remember { mutableStateOf<String?>(null) }
    val files = remember { mutableStateOf(emptyList<File>()) }
    val outFolder = remember { mutableStateOf<String?>(null) }
    val processed = remember { mutableStateOf(emptyList<File>()) }
    val failedFolder = remember { mutableStateOf<String?>(null) }
    val failed = remember { mutableStateOf(emptyList<File>()) }
    val owners = remember { mutableStateOf(emptyMap<String, String>()) }
    val deleting = remember { mutableStateOf<File?>(null) }
    val sending = remember { mutableStateOf(false) }
    val opening = remember { mutableStateOf<String?>(null) }
    val dragging = remember { mutableStateOf<Hit?>(null) }
    val dragTo = remember { mutableStateOf<Offset?>(null) }
    var leftOpen by remember { mutableStateOf(true) }
    var rightOpen by remember { mutableStateOf(true) }

    // The folders are read again every few seconds, so what the watcher or the printer drops in shows up.
    LaunchedEffect(Unit) {
        saved.value = withContext(Dispatchers.IO) { loadRecipes(recipes) }
        // rescan runs first, before the five-second delay, so the lists fill as soon as the
        // recipes are loaded. The loop ends when LaunchedEffect cancels it at delay.
        while (true) { rescan(folder, files, outFolder, processed, failedFolder, failed); delay(5000) }
    }
    LaunchedEffect(files.value) {
        // mutableStateOf compares lists by equality, so an identical listing sets no new value and
        // the PINs are read again only when the IN files change.
        owners.value = withContext(Dispatchers.IO) { files.value.associate { it.absolutePath to Owners.sellerPin(it).orEmpty() } }
    }
    val done by produceState(emptyList<Pair<ProcessedDoc, String?>>(), processed.value, failed.value) {
        // Rebuilt whenever the OUT or FAILED listing changes; each row is paired with the seller
        // PIN read from that processed file.
        value = withContext(Dispatchers.IO) { processedDocs().map { it to Owners.sellerPinOfProcessed(it.file) } }
    }

    Row(Modifier.fillMaxSize()) {
        if (leftOpen) Column(Modifier.width(270.dp).fillMaxHeight().background(Color(0xFFF2F5F1))
            .verticalScroll(rememberScrollState()).padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Documents", Modifier.weight(1f), color = InkC, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                CollapseButton("«") { leftOpen = false }
            }
            Spacer(Modifier.height(6.dp))
            // Recomputed only when the IN path changes, which rescan sets after a new folder is
            // chosen.
            Text(remember(folder.value) { Folders.root()?.absolutePath } ?: "No folder chosen",
                color = FaintC, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
            TextButton(onClick = {
                scope.launch {
                    // The folder dialog runs on the IO dispatcher; cancelling it returns null and
                    // changes nothing. A chosen folder is rescanned at once instead of waiting for
                    // the next loop pass.
                    withContext(Dispatchers.IO) { Pick.folder() }?.let { Folders.setRoot(it); rescan(folder, files, outFolder, processed, failedFolder, failed) }
                }
            }) { Text("Choose folder…", fontSize = 11.sp) }

            SectionTitle("IN (${files.value.size})")
            if (files.value.isEmpty()) Text("No PDFs waiting.", color = FaintC, fontSize = 10.sp)
            files.value.forEach { f ->
                InspectorRowContent(f, scope, current, busy, error, hovered, picking, recipes, note, doc,
                    current.value == f, orgs, owners, deleting)
            }

            SectionTitle("SAVED RECIPES (${saved.value.size})")
            // Pressing a recipe opens the receipt it was made from, found by findReceipt in the
            // chosen folder and the other known folders.
            saved.value.sortedWith(RecipeByApprovedAtDesc).forEach { r ->
                Box(Modifier.fillMaxWidth().clickable {
                    InspectorLoadAction(findReceipt(r.sourceFile, folder.value), scope, current, busy, error, hovered,
                        picking, recipes, note, doc, r)()
                }) { RecipeRowContent(orgs, r, recipes, deleting)() }
            }

            SectionTitle("PROCESSED (${done.size})")
            // Shows the message from the last failed attempt to open a processed file.
            opening.value?.let { Text(it, color = RedC, fontSize = 10.sp) }
            done.forEach { (p, pin) ->
                Column(Modifier.fillMaxWidth().clickable { openDocument(p, opening) }.padding(horizontal = 8.dp, vertical = 5.dp)) {
                    Text(p.file.name, color = if (p.filed) InkC else RedC, fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace, maxLines = 2)
                    Text((if (p.filed) "filed" else "failed") + (pin?.let { " · $it" } ?: ""), color = FaintC, fontSize = 9.sp)
                    p.detail?.takeIf { it.isNotBlank() }?.let { Text(it, color = FaintC, fontSize = 9.sp, maxLines = 4) }
                }
            }
        } else CollapsedRail("DOCUMENTS", toRight = true) { leftOpen = true }

        val d = doc.value
        Column(Modifier.weight(1f).fillMaxHeight().background(Color.White)) {
            // An error is shown above whatever follows; the prompt text below appears only when
            // there is no error and nothing is loading.
            error.value?.let { Text(it, Modifier.padding(16.dp), color = RedC, fontSize = 12.sp) }
            when {
                busy.value -> Text("Reading ${current.value?.name.orEmpty()}…", Modifier.padding(16.dp), color = FaintC, fontSize = 12.sp)
                d != null -> DocPage(d, hovered, picking, dragging, dragTo)
                error.value == null -> Text("Choose a PDF from IN to read it.", Modifier.padding(16.dp), color = FaintC, fontSize = 12.sp)
            }
        }

        if (rightOpen) Column(Modifier.width(300.dp).fillMaxHeight()) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                CollapseButton("»") { rightOpen = false }
            }
            ValuesPanel(d, Modifier.weight(1f).fillMaxWidth())
            if (d != null) {
                // The approve bar needs an open document; without one, only the current note is
                // shown.
                ApproveBar(d, note.value, sending.value,
                    onSave = FilingAction(scope, sending, d, api, orgs, businessMode, note, recipes, saved, current, doc,
                        folder, files, outFolder, processed, failedFolder, failed, deviceId, businessName),
                    onDelete = deleteAction(d, deleting))
            } else note.value?.let { Text(it, Modifier.padding(14.dp), color = InkC, fontSize = 10.sp) }
        } else CollapsedRail("VALUES", toRight = false) { rightOpen = true }
    }

    // With no open document the dialog is not shown, but picking keeps its value.
    picking.value?.let { w ->
        val open = doc.value ?: return@let
        // DOC_TYPE is never offered, so passing it for a word without a role marks no row as current.
        RolePicker(w, open.hits.firstOrNull { h -> h.words.any { it === w } }?.role ?: Role.DOC_TYPE,
            onDismiss = { picking.value = null },
            onChoose = { r -> if (r == null) open.unassign(w) else open.assign(w, r); picking.value = null })
    }

    // The trash check runs as the dialog is composed and decides both the button text and the
    // explanation.
    deleting.value?.let { f ->
        val trashable = trashSupported()
        AlertDialog(
            onDismissRequest = CancelDeleteLambda(deleting),
            confirmButton = {
                TextButton(onClick = InspectorDeleteLambda(f, scope, deleting, trashable, current, doc, folder, files,
                    outFolder, processed, failedFolder, failed, recipes, saved, note, error)) {
                    Text(if (trashable) "Move to Trash" else "Move to recycle folder")
                }
            },
            dismissButton = { TextButton(onClick = CancelDeleteLambda(deleting)) { Text("Cancel") } },
            title = { Text("Delete ${f.name}?", fontSize = 15.sp) },
            text = { Text(if (trashable) "It goes to the system Trash." else "It goes to ${recycleDir().absolutePath}.", fontSize = 12.sp) },
        )
    }
}
