package tech.torvarix.core.pdf

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json

/**
 * Persists [Recipe]s as one JSON file per issuer under [dir]. Saves are atomic
 * where the file system allows it (tmp + move).
 */
class RecipeStore(private val dir: File) {
    /**
     * ignoreUnknownKeys lets older code read files written with extra fields.
     */
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true; encodeDefaults = true }

    init { dir.mkdirs() }

    private fun fileFor(issuer: String): File {
        // Every character outside letters, digits, dot, underscore and dash becomes "_", so "A/B
        // 1" maps to "A_B_1"; distinct issuers can collide on one file.
        val safe = issuer.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(dir, "$safe.json")
    }

    /** Where an issuer's recipe lives on disk (whether or not it exists yet). */
    fun locate(issuer: String): File = fileFor(issuer)

    /** Persist (or overwrite) a recipe, atomically, keyed by issuer. */
    fun save(r: Recipe): File {
        val f = fileFor(r.issuer)
        // The temp file sits in the same folder so the move stays on one file system and can be
        // atomic.
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(json.encodeToString(Recipe.serializer(), r))
        try {
            Files.move(
                tmp.toPath(), f.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // Fallback still replaces the target, but a reader may briefly see a partial file.
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        return f
    }

    /** Load an issuer's recipe, or null. Tolerates a missing/corrupt file. */
    fun load(issuer: String): Recipe? = runCatching {
        val f = fileFor(issuer)
        // A missing file yields null; a decode or read failure is also swallowed into null by
        // runCatching.
        if (f.exists()) json.decodeFromString(Recipe.serializer(), f.readText()) else null
    }.getOrNull()

    /** Every recipe in the folder. Skips unreadable files. */
    fun all(): List<Recipe> =
        (dir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
            .mapNotNull { f -> runCatching { json.decodeFromString(Recipe.serializer(), f.readText()) }.getOrNull() }

    /** The recipe's JSON. */
    fun asJson(r: Recipe): String = json.encodeToString(Recipe.serializer(), r)
}
