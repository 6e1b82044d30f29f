package tech.torvarix.desktop

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Choose another PDF to print and put it at the front of the extra list. */
internal suspend fun pickExtraPdf(
    picking: MutableState<Boolean>,
    extra: MutableState<List<File>>,
) {
    // The flag stays true across the dialog; if the pick throws it is never reset.
    picking.value = true
    val file = withContext(Dispatchers.IO) { Pick.pdf("Load a PDF to print") }
    // distinct keeps the first occurrence, so re-picking a listed file moves it to the front
    // without duplicating it.
    if (file != null) extra.value = (listOf(file) + extra.value).distinct()
    picking.value = false
}
