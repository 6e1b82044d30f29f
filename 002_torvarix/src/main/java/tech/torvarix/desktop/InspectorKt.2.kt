package tech.torvarix.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import tech.torvarix.core.pdf.DocKind

private val mutedInk = Color(0xFF8C5E08)

@Composable
private fun IdentifierChip(identifier: String?) {
    // Disabled with an empty click handler, so the chip only displays the identifier and never
    // acts; a null identifier shows a hint in the muted colour instead.
    OutlinedButton(onClick = { }, enabled = false) {
        Text(
            if (identifier != null) "Identifier: $identifier" else "Identifier: none — click the title",
            color = if (identifier != null) InkC else mutedInk,
            fontSize = 11.sp,
        )
    }
}

@Composable
private fun DocTypePicker(current: DocKind?, enabled: Boolean, onSet: (DocKind) -> Unit) {
    // Menu open state is remembered per picker, so recomposition keeps the dropdown open until an
    // item is picked or it is dismissed.
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }, enabled = enabled) {
            // A null kind reads "not confirmed" in the muted colour.
            Text(
                "Type: ${current?.label ?: "not confirmed"}",
                color = if (current != null) InkC else mutedInk,
                fontSize = 11.sp,
            )
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Every DocKind entry is offered in declaration order; picking one reports it through
            // onSet and closes the menu.
            DocKind.entries.forEach { kind ->
                DropdownMenuItem(
                    text = { Text(kind.label) },
                    onClick = {
                        onSet(kind)
                        open = false
                    },
                )
            }
        }
    }
}
