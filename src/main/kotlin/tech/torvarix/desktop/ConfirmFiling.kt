package tech.torvarix.desktop

import tech.torvarix.core.TorvarixApi
import tech.torvarix.core.IngestUpload

/**
 * Confirms the [sent] upload on the API with the filed amount, optionally
 * acting as [actAs], and returns the updated upload.
 */
internal suspend fun confirmFiling(
    api: TorvarixApi,
    sent: IngestUpload,
    actAs: Long?,
    filingAmount: String?,
): Result<IngestUpload> = runCatching {
        // Only the id of sent is used; the returned upload comes from the API, not from sent.
        api.confirmIngest(sent.id, actAs, filingAmount)
    }
