package tech.torvarix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.torvarix.core.pdf.Role
import tech.torvarix.core.pdf.Word

private val Unclaimed = Color(0xFF4A4E58)

private val FaintC = Color(0xFF96A0AC)

private val InkC = Color(0xFFF1F4F8)

/**
 * TOTAL, TOTAL_ANCHOR and TOTAL_QR share one swatch, as do CLAIM and EMBEDDED, so the picker tells
 * these roles apart only by label.
 */
private val RoleColour = mapOf(
    Role.Kind.FILER to Color(0xFF3EC7C0),
    Role.Kind.BUSINESS to Color(0xFFE4B649),
    Role.Kind.CLAIM to Color(0xFF7BC85E),
    Role.Kind.WITHHELD to Color(0xFFE5745A),
    Role.Kind.TOTAL to Color(0xFF9B8CE0),
    Role.Kind.TOTAL_ANCHOR to Color(0xFF9B8CE0),
    Role.Kind.TOTAL_QR to Color(0xFF9B8CE0),
    Role.Kind.PERIOD to Color(0xFF7A8798),
    Role.Kind.EMBEDDED to Color(0xFF7BC85E),
    Role.Kind.NOISE to Color(0xFF3B4250),
)

/** Structured assignment — one-click move from any role to any role. */
@Composable
private fun RolePicker(word: Word, current: Role, onDismiss: () -> Unit, onChoose: (Role?) -> Unit) {
    // Tapping outside the dialog and pressing Cancel both call onDismiss, leaving the role
    // unchanged; choosing a row calls onChoose once with that role.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onChoose(null) }) { Text("Clear") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("\"${word.text}\"", fontSize = 15.sp, fontFamily = FontFamily.Monospace) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("What is this on the document?", color = FaintC, fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
                // DOC_TYPE is never offered, so this dialog can move a word into any other role
                // but never into DOC_TYPE; the current role stays in the list and is marked only
                // by bold text.
                Role.entries.filter { it != Role.DOC_TYPE }.forEach { r ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onChoose(r) }.padding(vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A kind with no entry in RoleColour falls back to the Unclaimed grey
                        // instead of failing the lookup.
                        Box(Modifier.size(9.dp).clip(RoundedCornerShape(2.dp))
                            .background(RoleColour[r.kind] ?: Unclaimed))
                        Spacer(Modifier.width(8.dp))
                        Text(
                            r.label, color = InkC, fontSize = 13.sp,
                            fontWeight = if (r == current) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                }
            }
        },
    )
}
