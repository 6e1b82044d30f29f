/*
 * Builds the inspector's approval controls for one inspected document and handles moving deleted
 * files out of the way. ApproveBar derives its check status, seller-PIN presence, amount options
 * and an optional summed override from a Doc, then reports the user's choice through onSave.
 * trashOrRecycle sends a file to the OS trash when trashSupported allows it, and otherwise moves
 * it into recycleDir. IdentifierChip and DocTypePicker show the identifier and document type, and
 * the picker reports a chosen DocKind through onSet.
 */
package tech.torvarix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton

import java.awt.Desktop
import java.io.File

import tech.torvarix.core.AppHome
import tech.torvarix.core.Money
import tech.torvarix.core.pdf.DocKind
import tech.torvarix.core.pdf.Filing
import tech.torvarix.core.pdf.Role

/**
 * Composes the status row, optional hint boxes, the two-amount override and the send button. All
 * of it is derived from doc on each recomposition, except the two picks, which are held per file.
 */
@Composable
internal fun ApproveBar(
    doc: Doc,
    note: String?,
    sending: Boolean = false,
    onSave: (String?, List<String>) -> Unit,
    onDelete: () -> Unit,
) {
    // all() returns true on an empty list, so the isNotEmpty guard keeps a document with no checks
    // from showing green.
    val allGood = doc.checks.isNotEmpty() && doc.checks.all { it.holds }
    val hasSeller = doc.hits.any { it.role == Role.SELLER_PIN }
    // Money and tax amounts found in the document, offered for the override.
    val amounts = remember(doc.hits) {
        // TAX_LINE hits take their own label rather than the role label, so separate tax lines
        // stay distinguishable. Pickers are restored by label and take the first option with a
        // matching label.
        doc.hits.filter { (it.role.kind == Role.Kind.MONEY || it.role.kind == Role.Kind.TAX) && it.value.isNotBlank() }
            .map { AmountOption(if (it.role == Role.TAX_LINE) it.label else it.role.label, it.value) }
    }
    // Parts saved with the applied recipe preselect the pickers.
    val preset = doc.appliedRecipe?.filingParts.orEmpty()
    // The picks are keyed on the file, not on hits, so they reset when another file is shown but
    // survive recomposition. A preset label with no matching amount starts the picker empty.
    var pickA by remember(doc.inspected.file) {
        mutableStateOf(preset.getOrNull(0)?.let { label -> amounts.firstOrNull { it.label == label } })
    }
    var pickB by remember(doc.inspected.file) {
        mutableStateOf(preset.getOrNull(1)?.let { label -> amounts.firstOrNull { it.label == label } })
    }
    // Sum of the two picked amounts, or null when either is missing or the sum fails.
    val combined = if (pickA != null && pickB != null) {
        // Any exception from Money.sum becomes null, so a bad amount silently falls back to
        // sending no override.
        runCatching { Money.sum(listOf(pickA!!.value, pickB!!.value)) }.getOrNull()
    } else {
        null
    }
    // Used only in the hint shown when the seller PIN is missing.
    val buyerPin = doc.hits.firstOrNull { it.role == Role.BUYER_PIN }?.value
    Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, tonalElevation = 3.dp) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(8.dp).clip(RoundedCornerShape(4.dp))
                        .background(if (allGood) GreenC else Color(0xFF8C5E08))
                )
                Spacer(Modifier.width(7.dp))
                Text(
                    if (allGood) "Every check closes" else "Some checks do not close",
                    color = if (allGood) GreenC else Color(0xFF8C5E08),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                // Only invokes onDelete; what deletion means is left to the caller.
                TextButton(
                    onClick = onDelete,
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                ) {
                    Text("Move to recycle folder", fontSize = 9.sp)
                }
            }
            // Shown only when a saved mapping was applied to this document.
            doc.appliedRecipe?.let {
                Spacer(Modifier.height(4.dp))
                Text("Using the mapping approved on ${it.sourceFile}", color = FaintC, fontSize = 9.sp)
            }

            // Shown when the seller's PIN was not found.
            if (!hasSeller) {
                Spacer(Modifier.height(7.dp))
                Surface(shape = RoundedCornerShape(4.dp), color = Color(0xFFFBF6EC)) {
                    Text(
                        if (buyerPin != null) {
                            "The PIN reads as $buyerPin. If that's wrong, fix it below — the " +
                                "amounts and the lines close against it."
                        } else {
                            "The PIN didn't read. The key's grabbed the field — paste it, then Send."
                        },
                        modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
                        color = Color(0xFF7A4E00),
                        fontSize = 10.sp,
                    )
                }
            }

            // Amount override: only offered when there is more than one amount to choose between.
            if (amounts.size >= 2) {
                Spacer(Modifier.height(9.dp))
                Text(
                    "Amount to send",
                    color = FaintC,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AmountPicker(amounts, pickA, Modifier.weight(1f)) { pickA = it }
                    Text("+", color = FaintC, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 6.dp))
                    AmountPicker(amounts, pickB, Modifier.weight(1f)) { pickB = it }
                }
                Spacer(Modifier.height(5.dp))
                // Shows the sum only when both picks are set and summing succeeded.
                Text(
                    text = if (combined != null) "= $combined" else "Pick both to override what is sent",
                    color = if (combined != null) InkC else FaintC,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            Spacer(Modifier.height(9.dp))
            val filing = doc.filing
            // Explain why the file is held or only printed.
            if (filing is Filing.Hold || filing is Filing.PrintOnly) {
                Surface(shape = RoundedCornerShape(4.dp), color = Color(0xFFFBF6EC)) {
                    Text(
                        if (filing is Filing.Hold) "This file is held and will not be sent."
                        else "This file is print only and will not be sent.",
                        modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
                        color = Color(0xFF7A4E00),
                        fontSize = 10.sp,
                    )
                }
                Spacer(Modifier.height(7.dp))
            }
            // PrintOnly leaves the button enabled, and its label tells the user nothing will be
            // sent.
            val send = hasSeller && !sending && filing !is Filing.Hold
            Button(
                onClick = { onSave(combined, listOfNotNull(pickA?.label, pickB?.label)) },
                modifier = Modifier.fillMaxWidth(),
                enabled = send,
            ) {
                Text(
                    when {
                        // The order matters here: an in-progress send overrides the filing labels.
                        sending -> "Sending…"
                        filing is Filing.Hold -> "Can't send"
                        filing is Filing.PrintOnly -> "Print only — won't send"
                        else -> "Send to the authority"
                    },
                )
            }
            // An optional status message supplied by the caller, shown under the button.
            note?.let {
                Spacer(Modifier.height(7.dp))
                Text(it, color = InkC, fontSize = 10.sp)
            }
        }
    }
}


/**
 * Folder that deleted files are moved to when the system trash cannot take them.
 */
fun recycleDir(): File = AppHome.file("deleted")

/**
 * Move a file to the OS trash where the desktop supports it, falling back to the recycle
 * folder. A name clash gets a numbered suffix. Returns false if the move fails.
 */
internal fun trashOrRecycle(f: File): Boolean = runCatching {
    // moveToTrash is reached only when supported. If it returns false, the code falls through to
    // the recycle folder instead of failing.
    if (trashSupported() && Desktop.getDesktop().moveToTrash(f)) return@runCatching true
    val dir = recycleDir().also { it.mkdirs() }
    var dest = File(dir, f.name)
    // The numbering starts at 2. For example, a clash on "bill.pdf" tries "bill (2).pdf", then
    // "bill (3).pdf", until a free name is found.
    var n = 2
    while (dest.exists()) {
        dest = File(dir, "${f.nameWithoutExtension} ($n).${f.extension}")
        n++
    }
    // renameTo can fail, for example across file systems, so the file is copied and the original
    // deleted. If the delete fails the result is false and the copy remains. copyTo throwing is
    // caught and turned into false.
    f.renameTo(dest) || (f.copyTo(dest).exists() && f.delete())
}.getOrDefault(false)

/**
 * getDesktop and isSupported can throw in headless or limited environments. Any such exception is
 * treated as no trash support.
 */
internal fun trashSupported(): Boolean = runCatching {
    Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH)
}.getOrDefault(false)

/**
 * The same amber used for failing checks in ApproveBar, applied here to unset values.
 */
private val mutedInk = Color(0xFF8C5E08)

@Composable
internal fun IdentifierChip(identifier: String?) {
    // The button is disabled and its click does nothing, so it serves only as a bordered label.
    OutlinedButton(onClick = { }, enabled = false) {
        Text(
            if (identifier != null) "Identifier: $identifier" else "Identifier: none — click the title",
            color = if (identifier != null) InkC else mutedInk,
            fontSize = 11.sp,
        )
    }
}

@Composable
internal fun DocTypePicker(current: DocKind?, enabled: Boolean, onSet: (DocKind) -> Unit) {
    // Remembered without a key, so the menu's open state is tied to this call site, not to the
    // current value.
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }, enabled = enabled) {
            Text(
                "Type: ${current?.label ?: "not confirmed"}",
                color = if (current != null) InkC else mutedInk,
                fontSize = 11.sp,
            )
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Items follow enum declaration order. Choosing the current kind still calls onSet,
            // and the menu closes after the callback.
            DocKind.entries.forEach { kind ->
                DropdownMenuItem(
                    text = { Text(kind.label) },
                    onClick = {
                        onSet(kind)
                        open = false
                    },
                )
            }
        }
    }
}
