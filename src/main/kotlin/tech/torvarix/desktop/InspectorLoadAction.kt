package tech.torvarix.desktop

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tech.torvarix.core.pdf.Recipe
import tech.torvarix.core.pdf.RecipeStore
import tech.torvarix.core.pdf.Word

/** Loads a source PDF into the inspector, or, when there is none, lets the user
 * pick another receipt from the recipe's issuer. */
internal class InspectorLoadAction(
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
            scope.inspectorScreenLoad(current, busy, error, hovered, picking, recipes, note, doc, src)
        } else {
            // No source PDF: let the user pick another receipt from the recipe's issuer instead.
            scope.launch {
                loadPickedReceipt(recipe, note, scope, current, busy, error, hovered, picking, recipes, doc)
            }
        }
    }
}
