package tech.torvarix.desktop

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tech.torvarix.core.pdf.Recipe
import tech.torvarix.core.pdf.RecipeStore
import tech.torvarix.core.pdf.Word

/** Loads a source PDF into the inspector, or, when there is none, opens the
 * inspector for the given recipe without a PDF. */
private class InspectorLoadAction(
    private val src: File?,
    private val scope: CoroutineScope,
    private val current: MutableState<File?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val hovered: MutableState<Word?>,
    private val picking: MutableState<Word?>,
    private val recipes: RecipeStore,
    private val note: MutableState<String?>,
    private val doc: MutableState<Doc?>,
    private val recipe: Recipe,
) : () -> Unit {
    override fun invoke() {
        if (src != null) {
            loadInspectorScreen(scope, current, busy, error, hovered, picking, recipes, note, doc, src)
        } else {
            // No source PDF: open the inspector on the recipe's issuer instead.
            scope.launch {
                // Clear any previous error, note, document and pick before loading, so nothing
                // from an earlier file shows while this runs.
                busy.value = true; error.value = null
                note.value = null; doc.value = null
                picking.value = null
                // An empty File stands for "no source PDF"; it must be non-null here because
                // select below reads it with !!.
                current.value = File("")
                // A null proxy means no PIN is bundled for this issuer, so the user is asked to
                // pick one instead.
                val proxy = recipes.builtinProxy(recipe.issuer)
                if (proxy != null) {
                    recipes.select(current.value!!, proxy)
                } else {
                    note.value = "\"${recipe.issuer}\" is a saved recipe but no " +
                        "built-in proxy PIN is bundled for it — pick the seller PIN " +
                        "that sent these invoices and a recipe will be created for it."
                }
                // Reset on both branches; nothing in this block is caught, so a throw above would
                // leave busy set.
                busy.value = false
            }
        }
    }
}
