/*
 * Packages the recipe delete click as a no-argument function that passes the issuer's located file
 * to setDeleting.
 */
package tech.torvarix.desktop

import androidx.compose.runtime.MutableState
import java.io.File
import tech.torvarix.core.pdf.Recipe
import tech.torvarix.core.pdf.RecipeStore

/** Recipe "✕" — marks the recipe's file as pending deletion. */
private class DeleteRecipeAction(
    private val recipes: RecipeStore,
    private val recipe: Recipe,
    private val deleting: MutableState<File?>,
) : () -> Unit {
    /**
     * Looks the file up by issuer at each click.
     */
    override fun invoke() {
        setDeleting(
            deleting,
            recipes.locate(recipe.issuer),
        )
    }
}
