/*
 * Delegates to trashOrRecycle and returns its Boolean result unchanged.
 */
package tech.torvarix.desktop

import java.io.File

internal suspend fun trashFile(target: File): Boolean = trashOrRecycle(target)
