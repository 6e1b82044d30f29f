package tech.torvarix.desktop

import androidx.compose.runtime.MutableState
import java.io.File

/**
 * Send [file] to the chosen printer for the configured number of copies.
 */
internal fun printFile(
    file: File,
    chosen: MutableState<String>,
    copies: MutableState<Int>,
): Result<String> = Printing.print(file, chosen.value, copies.value)
