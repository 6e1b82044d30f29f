package tech.torvarix.desktop

import java.io.File

/**
 * Files the inspected original away under [outDir] and returns where it
 * landed.
 */
internal suspend fun landFile(d: Doc, outDir: String): Result<File> {
    // The null third argument goes to fileAway unchanged; failures come back inside its Result.
    return fileAway(d.inspected.file, File(outDir), null)
}
