package tech.torvarix.desktop

import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import tech.torvarix.core.TorvarixApi
import tech.torvarix.core.OrgScope
import tech.torvarix.core.pdf.Recipe
import tech.torvarix.core.pdf.RecipeStore

/**
 * The preview's onSend action for one doc: ignored while a filing is already in progress, otherwise marks
 * sending and launches the filing on [scope].
 */
class FilingAction(
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val d: Doc,
    private val api: TorvarixApi?,
    private val orgs: OrgScope,
    private val businessMode: String,
    private val note: MutableState<String?>,
    private val recipes: RecipeStore,
    private val saved: MutableState<List<Recipe>>,
    private val current: MutableState<File?>,
    private val doc: MutableState<Doc?>,
    private val folder: MutableState<String?>,
    private val files: MutableState<List<File>>,
    private val outFolder: MutableState<String?>,
    private val processed: MutableState<List<File>>,
    private val failedFolder: MutableState<String?>,
    private val failed: MutableState<List<File>>,
    private val deviceId: String,
    private val businessName: String,
) : (String?, List<String>) -> Unit {
    /**
     * filingAmount and filingParts come straight from the preview and are passed to approveReceipt
     * unchanged.
     */
    override fun invoke(filingAmount: String?, filingParts: List<String>) {
        // Guards against double sends: a second click while a filing runs is dropped, not queued.
        if (!sending.value) {
            // Set before launching so a click arriving before the coroutine starts is also
            // ignored.
            sending.value = true
            // The filing runs on the caller's scope, so cancelling that scope also cancels an
            // unfinished filing.
            scope.launch {
                // approveReceipt receives sending and is the only place that can clear it for the next
                // send.
                approveReceipt(
                    d, filingParts, api, orgs, businessMode, note, recipes, saved, current, doc, folder, files,
                    outFolder, processed, failedFolder, failed, deviceId, filingAmount, businessName, sending,
                )
            }
        }
    }
}
