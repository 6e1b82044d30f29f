package tech.torvarix.desktop

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.torvarix.core.pdf.Recipe
import tech.torvarix.core.pdf.RecipeStore
import tech.torvarix.core.pdf.Word

/** Tells the user the recipe's source file was not found, lets them pick
 *  another receipt from the same seller and loads the picked file. */
internal suspend fun loadPickedReceipt(
    recipe: Recipe,
    note: MutableState<String?>,
    scope: CoroutineScope,
    current: MutableState<File?>, busy: MutableState<Boolean>, error: MutableState<String?>,
    hovered: MutableState<Word?>, picking: MutableState<Word?>, recipes: RecipeStore,
    doc: MutableState<Doc?>,
) {
    setInspectorNote(
        note,
        "${recipe.sourceFile} is not in the IN, OUT, FAILED or deleted folders. " +
            "Choose any receipt from this issuer and the mapping will be applied to it.",
    )
    // The file dialog blocks, so it runs on the IO dispatcher. A cancelled dialog gives null and
    // returns early, leaving the note shown and nothing loaded.
    val picked = withContext(Dispatchers.IO) { Pick.pdf("Open a receipt from ${recipe.sellerPin}") } ?: return
    // The picked file goes through the normal inspector load, with the same state holders as a row
    // click.
    scope.inspectorScreenLoad(current, busy, error, hovered, picking, recipes, note, doc, picked)
}
