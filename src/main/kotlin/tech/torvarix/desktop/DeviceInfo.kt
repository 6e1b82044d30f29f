/*
 * Gathers details about the host machine and running app for identifying a device. Each private
 * lookup turns any exception into an empty string or fallback, so callers always get a value.
 * `fingerprint` hashes several of these values into a short stable id, `hello` bundles them with
 * caller-supplied fields into a map, and `describe` formats that map as one line. Nothing is
 * cached, so every call re-queries interfaces, hostname and properties.
 */
package tech.torvarix.desktop

import java.io.File
import java.net.InetAddress
import java.net.NetworkInterface
import java.security.MessageDigest

object DeviceInfo {

    /**
     * Keeps non-loopback, non-virtual interfaces with a hardware address, and drops any whose
     * query throws. Sorting by name keeps the choice stable; the first address becomes uppercase
     * colon hex, e.g. bytes 0A,1B → "0A:1B". Returns "" if none match.
     */
    private fun mac(): String = runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .asSequence()
            .filter { runCatching { !it.isLoopback && !it.isVirtual && it.hardwareAddress != null }.getOrDefault(false) }
            .sortedBy { it.name }
            .mapNotNull { it.hardwareAddress }
            .firstOrNull()
            ?.joinToString(":") { b -> "%02X".format(b) }
            .orEmpty()
    }.getOrDefault("")

    private fun hostname(): String =
        runCatching { InetAddress.getLocalHost().hostName }.getOrElse {
            // Tries COMPUTERNAME, then HOSTNAME, and gives "" if neither is set.
            System.getenv("COMPUTERNAME") ?: System.getenv("HOSTNAME").orEmpty()
        }

    /**
     * Takes the file name of the code's load location without ".jar", e.g. "app.jar" → "app". Any
     * failure, including a null location, yields "".
     */
    private fun appVersion(): String = runCatching {
        val cs = DeviceInfo::class.java.protectionDomain?.codeSource?.location?.toURI()
        File(cs!!).name.removeSuffix(".jar")
    }.getOrDefault("")

    /**
     * Returns the first 16 lowercase hex characters, which is the first 8 bytes of the UTF-8
     * SHA-256 digest.
     */
    private fun sha256Short(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(16)

    /** Best-effort fingerprint hashed from MAC, hostname, user name, home directory and OS name. */
    fun fingerprint(): String = sha256Short(
        listOf(mac(), hostname(), System.getProperty("user.name").orEmpty(),
            System.getProperty("user.home").orEmpty(), System.getProperty("os.name").orEmpty())
            .joinToString("|"),
    )

    /** Device details keyed by field name. */
    fun hello(deviceId: String, kind: String, mode: String = Folders.mode().name): Map<String, String> = mapOf(
        "device_id" to deviceId,
        "fingerprint" to fingerprint(),
        "hostname" to hostname(),
        "os_name" to System.getProperty("os.name").orEmpty(),
        "os_version" to System.getProperty("os.version").orEmpty(),
        "os_arch" to System.getProperty("os.arch").orEmpty(),
        "java_version" to System.getProperty("java.version").orEmpty(),
        "app_version" to appVersion(),
        "mac" to mac(),
        "os_user" to System.getProperty("user.name").orEmpty(),
        "kind" to kind,
        "mode" to mode,
    )

    /**
     * Calls `hello`, so every lookup runs again. A blank MAC is shown as "none".
     */
    fun describe(deviceId: String, kind: String): String {
        val h = hello(deviceId, kind)
        return "device ${h["device_id"]} · fingerprint ${h["fingerprint"]} · ${h["hostname"]} · " +
            "${h["os_name"]} ${h["os_version"]} ${h["os_arch"]} · mac ${h["mac"].orEmpty().ifBlank { "none" }} · " +
            "user ${h["os_user"]} · $kind"
    }
}
