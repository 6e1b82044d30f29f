/*
 * Opens a document's file on the desktop, passing any error message to setOpeningMessage.
 */
package tech.torvarix.desktop

import androidx.compose.runtime.MutableState

internal fun openDocument(doc: ProcessedDoc, opening: MutableState<String?>) {
    val err = openOnDesktop(doc.file).exceptionOrNull()
    setOpeningMessage(opening, err?.message)
}
