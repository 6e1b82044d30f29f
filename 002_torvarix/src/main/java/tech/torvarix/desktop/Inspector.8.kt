package tech.torvarix.desktop

import java.awt.Desktop
import java.io.File
import java.time.Instant
import tech.torvarix.core.AppHome

/** Files [original] away into [dest] with [reason]; the result holds the moved file. */
fun moveReceipt(original: File, dest: File, reason: String?): Result<File> = fileAway(original, dest, reason)

/**
 * The message for a PDF that couldn't be read. A file under 2 KB or cut off mid-stream is reported
 * as an incomplete print job; anything else as a plain read error.
 */
fun unreadable(f: File, e: Throwable): String {
    val size = runCatching { f.length() }.getOrDefault(-1L)
    val msg = e.message.orEmpty()
    // A size of -1 means the length could not be read; it falls outside 0..2047, so only an
    // End-of-File message marks such a file as incomplete.
    return if (size in 0..2047 || msg.contains("End-of-File", ignoreCase = true)) {
        "${f.name} is not a complete PDF (only $size bytes on disk): the print job that made it failed or was cut short, so there is no receipt in it to read. Print the receipt again from the POS. This file can be deleted." +
            (if (msg.isNotBlank()) "\n\n($msg)" else "")
    } else {
        "Could not read ${f.name} as a PDF: ${msg.ifBlank { e.javaClass.simpleName }}"
    }
}

/**
 * Moves one unreadable file under OUT/not filed/ and prints it, unless it has been printed already.
 */
fun printWithoutFiling(original: File, why: String): Result<String> = runCatching {
    // Nothing is moved when OUT is unset, and the error comes back inside the Result instead of
    // being thrown.
    val out = Folders.out() ?: error("No OUT folder is set")
    val home = File(out, "not filed")
    val file = fileAway(original, home, why).getOrThrow()
    // A file already printed is moved but not printed again, so rerunning this on the same file
    // never makes a second paper copy.
    val print = if (Printing.printedAt(file) != null) {
        "already printed"
    } else {
        Printing.print(file)
            .fold(onSuccess = { "printed on $it" }, onFailure = { "not printed: ${it.message}" })
    }
    "${original.name}: $why Moved to ${home.absolutePath}; $print."
}

/** The signed copies in OUT, newest first. */
fun signedCopies(): List<File> =
    outFolder()?.listFiles { f ->
        f.isFile && f.name.lowercase().endsWith(" - signed.pdf")
    }?.sortedByDescending { it.lastModified() } ?: emptyList()

/**
 * Find the file [name] refers to, in the watched folder, IN, OUT, the failed folder or the recycle
 * bin. If the exact name isn't there, take the first `name (N).ext` copy by name.
 */
fun findReceipt(name: String, watched: String?): File? {
    if (name.isBlank()) return null
    val dirs = listOfNotNull(
        watched?.let(::File), inFolder(), outFolder(), failedFolder(), recycleDir(),
    )
    // An exact name match in any folder wins over every numbered copy, and folders are tried in
    // the order listed.
    dirs.firstNotNullOfOrNull { File(it, name).takeIf(File::isFile) }?.let { return it }
    val stem = name.substringBeforeLast('.')
    // A name with no dot gets "pdf" as its extension, while its stem stays the whole name.
    val ext = name.substringAfterLast('.', "pdf")
    // The "(N)" copies are compared as text, so "x (10).pdf" comes before "x (2).pdf".
    return dirs.firstNotNullOfOrNull { dir ->
        dir.listFiles { f -> f.isFile && f.name.startsWith("$stem (") && f.name.endsWith(".$ext") }
            ?.minByOrNull { it.name }
    }
}

/** The PDFs waiting in IN, newest first. */
fun pendingDocs(): List<File> =
    inFolder()?.listFiles { f ->
        f.isFile && f.name.lowercase().endsWith(".pdf")
    }?.sortedByDescending { it.lastModified() } ?: emptyList()

/** When the watcher last touched its heartbeat file, or null if there is none. */
fun watcherLastSeen(): Instant? =
    AppHome.file("watch.heartbeat").takeIf(File::isFile)
        ?.let { Instant.ofEpochMilli(it.lastModified()) }

/** The filed receipts in OUT and the failed ones, newest first. */
fun processedDocs(): List<ProcessedDoc> {
    /** The PDFs in [dir], newest first, skipping anything stamped printed.txt. */
    fun pdfs(dir: File?): List<File> =
        runCatching {
            // A PDF with a printed.txt sidecar never appears as a row, even if it failed, so
            // printing it removes it from this list.
            dir?.listFiles { f ->
                f.isFile && f.name.lowercase().endsWith(".pdf") &&
                    !File(f.parentFile, "${f.name}.printed.txt").exists() // already on paper
            }?.sortedByDescending { it.lastModified() }
        }.getOrNull().orEmpty()

    // An unreadable, missing or blank sidecar all give an empty string, so callers cannot tell
    // these cases apart.
    fun sidecar(f: File, suffix: String): String =
        runCatching {
            File(f.parentFile, "${f.name}$suffix")
                .takeIf(File::isFile)
                ?.readText()
                ?.trim()
                ?.ifBlank { null }
        }.getOrNull().orEmpty()

    val out = pdfs(outFolder())
    // Keyed by stem so each unsigned working copy finds its own signed partner.
    val signedByStem = out.filter { it.nameWithoutExtension.endsWith(" - signed") }
        .associateBy { it.nameWithoutExtension.removeSuffix(" - signed") }
    // A signed copy whose unsigned working copy is there isn't its own row; it's attached to that row.
    val filed = out
        .filter { f -> !(f.nameWithoutExtension.endsWith(" - signed") && f.nameWithoutExtension.removeSuffix(" - signed") in out.map { it.nameWithoutExtension }) }
        .map { f ->
            ProcessedDoc(
                file = f,
                signed = true,
                errorMsg = sidecar(f, " - filed.txt"),
                signedFile = signedByStem[f.nameWithoutExtension],
            )
        }
    val failed = pdfs(failedFolder())
        .map { f -> ProcessedDoc(f, false, sidecar(f, " - why.txt")) }
    return (filed + failed).sortedByDescending { it.file.lastModified() }
}

/** Open [f] with the desktop's default app. */
fun openOnDesktop(f: File): Result<Unit> = runCatching {
    val desktop = Desktop.getDesktop()
    // Desktop.getDesktop() itself throws on a headless system, and runCatching turns that into a
    // failed Result too.
    require(desktop.isSupported(Desktop.Action.OPEN)) { "This desktop cannot open files for us." }
    desktop.open(f)
}
