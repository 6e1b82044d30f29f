package tech.torvarix.desktop

import androidx.compose.runtime.MutableState
import java.io.File

/**
 * Delete-dialog cancel handler: clears the file pending deletion.
 */
internal class CancelDeleteLambda(
  private val deleting: MutableState<File?>,
) : () -> Unit {
  /**
   * Only the pending file is cleared; nothing is deleted.
   */
  override fun invoke() {
    deleting.value = null
  }
}
