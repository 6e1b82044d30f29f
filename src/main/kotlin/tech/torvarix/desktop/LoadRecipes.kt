/*
 * Fetches the recipe list by suspending on the store's all() call.
 */
package tech.torvarix.desktop

import tech.torvarix.core.pdf.Recipe
import tech.torvarix.core.pdf.RecipeStore

suspend fun loadRecipes(recipes: RecipeStore): List<Recipe> = recipes.all()
