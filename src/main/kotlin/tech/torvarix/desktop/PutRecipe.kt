package tech.torvarix.desktop

import tech.torvarix.core.TorvarixApi
import tech.torvarix.core.pdf.Recipe
import tech.torvarix.core.pdf.RecipeStore

/**
 * Uploads [r] as JSON to the API, keyed by its issuer.
 */
internal suspend fun putRecipe(
    api: TorvarixApi,
    r: Recipe,
    recipes: RecipeStore,
): Result<Unit> = runCatching {
    // runCatching turns any exception from the upload or from asJson into a failed Result, so
    // callers must check the Result rather than catch.
    api.putRecipe(r.issuer, recipes.asJson(r))
}
