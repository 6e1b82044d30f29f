/*
 * Configuration lambda that sets the Ktor request timeout for any call applying it.
 */
package tech.torvarix.core

import io.ktor.client.plugins.HttpTimeout

internal object ForgotPasswordTimeout : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
    override fun invoke(timeoutConfig: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        // 45_000 ms is 45 seconds; connect and socket timeouts are left untouched.
        timeoutConfig.requestTimeoutMillis = 45_000L
    }
}
