package tech.torvarix.desktop

import java.io.File
import tech.torvarix.core.pdf.Recipe
import tech.torvarix.core.pdf.RecipeStore

/**
 * Saves the recipe through the recipe store and reports the file it
 * was written to.
 */
internal suspend fun saveRecipe(recipes: RecipeStore, r: Recipe): Result<File> = runCatching {
    // Any exception from save becomes a failed Result, not a throw.
    recipes.save(r)
}
