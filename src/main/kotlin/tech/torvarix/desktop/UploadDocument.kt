/*
 * Uploads the given bytes through uploadIngest, named after the doc's source file.
 */
package tech.torvarix.desktop

import tech.torvarix.core.TorvarixApi

internal suspend fun uploadDocument(api: TorvarixApi, d: Doc, bytes: ByteArray, deviceId: String, actAs: Long?) =
    api.uploadIngest(d.inspected.file.name, bytes, deviceId, actAs)
