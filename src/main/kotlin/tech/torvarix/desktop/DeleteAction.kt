package tech.torvarix.desktop

import androidx.compose.runtime.MutableState

import java.io.File

/**
 * Asks to delete this doc's source file by marking it as the file pending deletion.
 */
internal fun deleteAction(d: Doc, deleting: MutableState<File?>): () -> Unit =
    { deleting.value = d.inspected.file }
