package tech.torvarix.desktop

import tech.torvarix.core.TorvarixApi

/**
 * Register this device with its till mode.
 * Best-effort: a failure is ignored.
 */
internal suspend fun registerTill(api: TorvarixApi, device: String, mode: TillMode) {
    // Failures from building the hello message or from registering are both swallowed; callers get
    // no signal.
    runCatching {
        val hello = DeviceInfo.hello(device, "app", mode.name)
        api.registerDevice(hello)
    }
}
