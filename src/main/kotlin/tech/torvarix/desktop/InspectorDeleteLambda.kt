package tech.torvarix.desktop

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tech.torvarix.core.pdf.Recipe
import tech.torvarix.core.pdf.RecipeStore

/**
 * Delete-confirm handler: closes the dialog, deletes the file on IO and, on success,
 * clears the preview if the deleted file was on screen, rescans the folders,
 * reloads the saved recipes and reports where the file went.
 */
internal class InspectorDeleteLambda(
  private val f: File,
  private val scope: CoroutineScope,
  private val deleting: MutableState<File?>,
  private val trashable: Boolean,
  private val current: MutableState<File?>,
  private val doc: MutableState<Doc?>,
  private val folder: MutableState<String?>,
  private val files: MutableState<List<File>>,
  private val outFolder: MutableState<String?>,
  private val processed: MutableState<List<File>>,
  private val failedFolder: MutableState<String?>,
  private val failed: MutableState<List<File>>,
  private val recipes: RecipeStore,
  private val saved: MutableState<List<Recipe>>,
  private val note: MutableState<String?>,
  private val error: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    // The file is captured before the dialog state is cleared, so the coroutine keeps the target
    // even after the dialog closes.
    val target = f
    // Closing the dialog first means it never stays open while the IO delete runs.
    deleting.value = null
    scope.launch {
      val gone = withContext(Dispatchers.IO) { trashFile(target) }
      // On failure nothing else changes: the preview, lists and recipes stay as they were.
      if (!gone) {
        error.value = "Could not delete ${target.name}"
        return@launch
      }
      // The deleted file was on screen → tear down the preview first.
      if (current.value == target) { current.value = null; doc.value = null }
      // Rescan after the preview teardown so the lists never show the deleted file while it is
      // still on screen.
      rescan(folder, files, outFolder, processed, failedFolder, failed)
      // Recipes are reloaded on IO because they may refer to the deleted file.
      saved.value = withContext(Dispatchers.IO) { loadRecipes(recipes) }
      note.value =
        if (trashable) "Moved ${target.name} to Trash"
        else "Moved ${target.name} to ${recycleDir().absolutePath}"
    }
  }
}
