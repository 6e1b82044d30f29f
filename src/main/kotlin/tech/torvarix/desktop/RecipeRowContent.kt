/*
 * Renders one saved recipe as a compact Compose card: a status row with PIN and delete button,
 * then client, source file and field-count lines. Nothing is cached; each composition rereads
 * recipe and orgs, and the only write is to the shared deleting state.
 */
package tech.torvarix.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import tech.torvarix.core.OrgScope
import tech.torvarix.core.pdf.Recipe
import tech.torvarix.core.pdf.RecipeStore

/** Card for one saved recipe: check status, seller PIN with a delete button,
 * the client the PIN resolves to, the source file and the field count. */
internal class RecipeRowContent(
    private val orgs: OrgScope,
    private val recipe: Recipe,
    private val recipes: RecipeStore,
    private val deleting: MutableState<File?>,
) {
    /**
     * As a composable invoke operator, callers compose the card by calling the instance like a
     * function.
     */
    @Composable
    operator fun invoke() {
        Column(Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Passed checks show a green tick; otherwise "!" in the same colour literal used
                // for unknown clients.
                Text(
                    if (recipe.checksPassed) "✓" else "!",
                    color = if (recipe.checksPassed) GreenC else Color(0xFF8C5E08),
                    fontSize = 11.sp, fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(5.dp))
                // Blank PINs read "no PIN"; the weight gives this text the leftover width, pushing
                // ✕ to the row's end.
                Text(
                    recipe.sellerPin.ifBlank { "no PIN" },
                    modifier = Modifier.weight(1f), color = InkC, fontSize = 10.sp,
                    fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace,
                )
                // Writes the shared state directly with the issuer lookup DeleteRecipeAction uses,
                // not via setDeleting.
                TextButton(
                    // marks this recipe's file as pending deletion
                    onClick = { deleting.value = recipes.locate(recipe.issuer) },
                    modifier = Modifier.height(20.dp),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                ) { Text("✕", color = MutedC, fontSize = 11.sp) }
            }
            // the client the seller PIN resolves to, if any
            val org = orgs.byPin(recipe.sellerPin)
            // A null byPin result reads "not a client yet"; the colour test repeats the lookup
            // rather than reusing org.
            Text(
                org?.name ?: "not a client yet",
                color = if (orgs.byPin(recipe.sellerPin) != null) InkC else Color(0xFF8C5E08), fontSize = 9.sp,
            )
            Text(
                recipe.sourceFile, color = FaintC,
                fontSize = 9.sp, fontFamily = FontFamily.Monospace, maxLines = 2,
            )
            // 1 gives "1 field", 0 gives "0 fields", 3 with a table gives "3 fields + item table".
            Text(
                "${recipe.fields.size} field${if (recipe.fields.size == 1) "" else "s"}" +
                    if (recipe.table != null) " + item table" else "",
                color = FaintC, fontSize = 9.sp,
            )
        }
    }
}
