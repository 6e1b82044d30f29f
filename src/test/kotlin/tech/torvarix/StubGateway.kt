package tech.torvarix

import java.io.File

/** Starts the gateway stand-in (stubs/gateway.py) on a free port of this machine for one test class. */
class StubGateway(tokenTtlSeconds: Int = 300, signAfterPolls: Int = 2, rotateRefresh: Boolean = false) : AutoCloseable {
    private val process: Process = ProcessBuilder(
        "python3", "stubs/gateway.py", "--port", "0", "--accounts", "stubs/accounts.json",
        "--token-ttl", tokenTtlSeconds.toString(), "--sign-after", signAfterPolls.toString(),
        *(if (rotateRefresh) arrayOf("--rotate-refresh") else emptyArray()),
    ).directory(File(System.getProperty("user.dir"))).redirectErrorStream(true).start()

    /** The base URL the stand-in listens on, read from its first line. */
    val url: String = process.inputStream.bufferedReader().readLine()
        ?.substringAfter("listening on ")?.trim()
        ?: error("the gateway stand-in did not start")

    override fun close() {
        process.destroy()
    }
}
