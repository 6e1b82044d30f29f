/*
 * Draws one file entry in the inspector list, built from shared screen state passed in by the
 * caller. Clicking the text column hands that state and the file to inspectorScreenLoad. The Del
 * button hands the file and the deleting state to inspectorRowDelete. The on flag only switches
 * the file name between GreenC and InkC.
 */
package tech.torvarix.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import java.io.File
import tech.torvarix.core.OrgScope
import tech.torvarix.core.pdf.RecipeStore
import tech.torvarix.core.pdf.Word

/** Row = "name + owner byline" column next to a Delete button. The
 *  owner line is the screen's [inspectorScreenOwnerLabel]. */
@Composable
internal fun InspectorRowContent(
    f: File, scope: CoroutineScope,
    current: MutableState<File?>, busy: MutableState<Boolean>, error: MutableState<String?>,
    hovered: MutableState<Word?>, picking: MutableState<Word?>, recipes: RecipeStore,
    note: MutableState<String?>, doc: MutableState<Doc?>, on: Boolean,
    orgs: OrgScope, owners: MutableState<Map<String, String>>, deleting: MutableState<File?>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f lets the column take all width the button leaves, so the button stays at the
        // row's right edge; the whole column, owner line included, is the click target.
        Column(
            Modifier.weight(1f)
                .clickable { scope.inspectorScreenLoad(current, busy, error, hovered, picking, recipes, note, doc, f) }
                .padding(horizontal = 8.dp, vertical = 5.dp),
        ) {
            // File name may wrap to two lines; the owner byline sits below it.
            Text(f.name, color = if (on) GreenC else InkC, fontSize = 11.sp,
                fontFamily = FontFamily.Monospace, maxLines = 2)
            val (who, known) = inspectorScreenOwnerLabel(orgs, owners, f)
            // When inspectorScreenOwnerLabel reports the owner as not known, the byline uses a
            // fixed colour instead of FaintC, so those rows stand out.
            Text(who, color = if (known) FaintC else Color(0xFF8C5E08), fontSize = 9.sp, maxLines = 1)
        }
        // Compact padding keeps the button narrow beside long wrapped names.
        TextButton(
            onClick = { inspectorRowDelete(f, deleting) },
            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
        ) { Text("Del", fontSize = 10.sp, color = WarnC) }
    }
}
