package tech.torvarix.desktop

import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties
import java.util.prefs.AbstractPreferences
import tech.torvarix.core.AppHome

class FilePreferences private constructor(
    parent: FilePreferences?,
    name: String
) : AbstractPreferences(parent, name) {

    // Keys of this node are stored as "<node path>/::<key>" in one shared properties file.
    private val prefix: String
        get() = "${absolutePath().trimEnd('/')}/::"

    private fun key(k: String) = "$prefix$k"

    override fun putSpi(key: String, value: String) = mutate { it.setProperty(key(key), value) }

    override fun getSpi(key: String): String? = snapshot()[key(key)]

    override fun removeSpi(key: String) = mutate { it.remove(key(key)) }

    override fun removeNodeSpi() {
        mutate { p ->
            val mine = "${absolutePath().trimEnd('/')}/"
            // Removes this node's own keys and every descendant's keys, since they all share the
            // "<path>/" prefix.
            p.stringPropertyNames().filter { it.startsWith(mine) }.forEach { p.remove(it) }
        }
    }

    override fun keysSpi(): Array<String> =
        snapshot().keys.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }.toTypedArray()

    override fun childrenNamesSpi(): Array<String> {
        val mine = "${absolutePath().trimEnd('/')}/"
        // For node "/a", key "/a/b/c/::k" gives child "b"; this node's own "/a/::" keys are
        // excluded.
        return snapshot().keys
            .filter { it.startsWith(mine) && !it.startsWith(prefix) }
            .map { it.removePrefix(mine).substringBefore('/') }
            .distinct()
            .toTypedArray()
    }

    override fun childSpi(name: String): AbstractPreferences = FilePreferences(this, name)
    /**
     * Every put writes the file at once (or leaves a file it could not read untouched) and every
     * get checks the file stamp, so sync and flush have nothing left to do.
     */
    override fun syncSpi() = Unit
    override fun flushSpi() = Unit

    companion object {
        private val file: File get() = AppHome.file("settings.properties")

        private val lockFile: File get() = AppHome.file("settings.lock")

        private val store = Properties()

        // Modification time xor size of the file when it was last loaded; -1 forces a reload.
        private var loadedStamp: Long = -1L

        val root: FilePreferences by lazy { FilePreferences(null, "") }

        @Synchronized
        private fun fresh(): Properties {
            // A missing file gets stamp 0, so its absence is noticed once and the cached store is
            // cleared.
            val stamp = if (file.isFile) file.lastModified() xor file.length() else 0L
            if (stamp != loadedStamp) {
                store.clear()
                // A file that cannot be read leaves the store empty rather than failing the
                // caller, and is read again next time.
                if (file.isFile && runCatching { file.inputStream().use { store.load(it) } }.isFailure) return store
                loadedStamp = stamp
            }
            return store
        }

        // Reloads, changes and atomically rewrites the file while holding a cross-process lock.
        @Synchronized
        internal fun mutate(change: (Properties) -> Unit) {
            RandomAccessFile(lockFile, "rw").use { raf ->
                raf.channel.lock().use {
                    // Forces a reload from disk while holding the lock, so changes another process
                    // wrote since our last read are kept instead of overwritten.
                    loadedStamp = -1L
                    val props = fresh()
                    // A file that exists but could not be read is left as it is, so a write never
                    // replaces the settings it failed to load.
                    if (loadedStamp == -1L) return
                    change(props)
                    // The new contents go to a temporary file first; the atomic move then means a
                    // reader sees either the old file or the complete new one, never a
                    // half-written one.
                    val tmp = File(file.parentFile, "${file.name}.tmp")
                    tmp.outputStream().use {
                        props.store(it, "Rhino Torvarix settings - shared by the window and the Rhino torvaRix service")
                    }
                    Files.move(
                        tmp.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE
                    )
                    // Records the stamp of our own write so the next read does not reload a file
                    // we just produced.
                    loadedStamp = file.lastModified() xor file.length()
                }
            }
        }

        @Synchronized
        internal fun snapshot(): Map<String, String> =
            fresh().stringPropertyNames().associateWith { store.getProperty(it) }
    }
}
