package tech.torvarix.desktop

import tech.torvarix.core.TorvarixApi

/** Registers this till's device, tagged with type and mode; failures are ignored. */
suspend fun registerTill(api: TorvarixApi, device: String, mode: TillMode) {
    // runCatching swallows every exception here, including cancellation, so registration never
    // stops startup.
    runCatching {
        val payload = DeviceInfo.hello(device, "app", mode.name)
        api.registerDevice(payload)
    }
}
