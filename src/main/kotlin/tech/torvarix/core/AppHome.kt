package tech.torvarix.core

import java.io.File

/** Where the suite keeps settings, caches and sessions. */
object AppHome {
  /**
   * A missing os.name counts as not Windows, giving the legacy location.
   */
  private val windows = (System.getProperty("os.name") ?: "").startsWith("Windows", ignoreCase = true)

  /**
   * The shared, machine-wide client data directory.
   *
   * On Windows this is `%ProgramData%\Rhino Torvarix`, falling back to
   * `C:\ProgramData` when the variable is missing or blank.
   *
   * On other platforms it uses the legacy `~/.torvarix-suite`.
   *
   * `-Dtorvarix.home` overrides this.
   *
   * The directory is created if it does not exist.
   */
  val dir: File by lazy {
    // The override wins on every platform and is used as given, without a blank check.
    val base = System.getProperty("torvarix.home")?.let(::File)
      ?: if (windows) {
        val programData =
          System.getenv("ProgramData")?.takeIf { it.isNotBlank() } ?: "C:\\ProgramData"
        File(programData, "Rhino Torvarix")
      } else {
        legacy
      }
    // The return value of mkdirs is ignored, so an uncreatable directory only surfaces when a file
    // inside it is used.
    base.mkdirs()
    base
  }

  /** The older per-user location in the home directory. */
  val legacy: File get() = File(System.getProperty("user.home"), ".torvarix-suite")

  fun file(name: String): File = File(dir, name)
}
