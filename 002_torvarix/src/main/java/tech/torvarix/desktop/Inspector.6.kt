package tech.torvarix.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

/**
 * A dropdown that shows the current amount on a button and lists the options to pick from.
 */
@Composable
private fun AmountPicker(
    options: List<AmountOption>,
    current: AmountOption?,
    modifier: Modifier = Modifier,
    onPick: (AmountOption) -> Unit,
) {
    // Menu visibility is local to this picker and starts closed; it survives recomposition through
    // remember, so each picker instance opens and closes independently of the caller's state.
    var open by remember { mutableStateOf(false) }
    Box(modifier = modifier) {
        OutlinedButton(
            onClick = { open = true },
            modifier = Modifier.fillMaxWidth()
        ) {
            // With no current option the button shows the placeholder; long label and value pairs
            // are cut to one line with an ellipsis.
            Text(
                text = current?.let { "${it.label}: ${it.value}" } ?: "Choose…",
                fontSize = 10.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
        ) {
            // An empty options list still opens an empty menu.
            options.forEach { opt ->
                DropdownMenuItem(
                    text = {
                        Column {
                            Text(opt.label)
                            Text(
                                opt.value,
                                fontSize = 10.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    },
                    onClick = {
                        onPick(opt)
                        open = false
                    },
                )
            }
        }
    }
}
