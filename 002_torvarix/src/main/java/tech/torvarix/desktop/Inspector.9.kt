package tech.torvarix.desktop

import androidx.compose.runtime.MutableState
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tech.torvarix.core.pdf.RecipeStore
import tech.torvarix.core.pdf.Word
import tech.torvarix.core.pdf.applyRecipe
import tech.torvarix.core.pdf.issuerFingerprint
import tech.torvarix.core.pdf.issuerKey

/**
 * Resets the selection state and marks the screen busy before loading, so stale hover or pick
 * marks from the previous file never apply to the new one.
 */
internal fun CoroutineScope.inspectorScreenLoad(current: MutableState<File?>, busy: MutableState<Boolean>, error: MutableState<String?>, hovered: MutableState<Word?>, picking: MutableState<Word?>, recipes: RecipeStore, note: MutableState<String?>, doc: MutableState<Doc?>, f: File) {
    current.value = f; busy.value = true; error.value = null; hovered.value = null; picking.value = null
    launch {
        // Parsing runs on the IO dispatcher, and any exception is captured as a Result instead of
        // escaping the coroutine.
        val loaded = withContext(Dispatchers.IO) { runCatching { loadDoc(f) } }
        loaded.onSuccess { d ->
            // Replay the mapping already approved for this issuer, if there is one.
            val pin = issuerFingerprint(d.inspected.grid, d.inspected.extraction.hits)
            // When no recipe is stored for this issuer key, the document keeps its own extracted
            // hits and no note is set.
            recipes.load(issuerKey(pin.first, pin.second))?.let { known ->
                val r = applyRecipe(known, d.inspected.grid, d.inspected.extraction, d.inspected.pageWidth)
                d.hits = r.hits
                d.appliedRecipe = known
                d.docTypes = known.docTypes
                note.value = "Applied the mapping approved on ${known.sourceFile}"
            }
            // Published only after any recipe has been applied, so observers never see the
            // unmapped hits first.
            doc.value = d
        }.onFailure { e -> error.value = unreadable(f, e); doc.value = null }
        // Cleared on both success and failure paths.
        busy.value = false
    }
}

/** The regular `.pdf` files directly inside [dir]; empty when [dir] is null or cannot be listed. */
private fun pdfs(dir: File?): List<File> =
    dir?.listFiles { x: File -> x.isFile && x.name.lowercase(Locale.ROOT).endsWith(".pdf") }?.toList() ?: emptyList()

/** Trimmed text of the file next to [f] named after it with [suffix], or null when it is absent or unreadable. */
private fun sidecar(f: File, suffix: String): String? =
    File(f.parentFile, f.nameWithoutExtension + suffix).takeIf { it.isFile }?.let { runCatching { it.readText().trim() }.getOrNull() }
