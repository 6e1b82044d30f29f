package tech.torvarix.desktop

import tech.torvarix.core.TorvarixApi

// Registers the device, logging any failure, then ships logs once; the log
// ship runs regardless of the registration result.
class DeviceRegistrar(private val api: TorvarixApi, private val device: String) {
    suspend fun register(): Result<Unit> {
        // The registration outcome is only logged, never returned to the caller.
        runCatching { api.registerDevice(DeviceInfo.hello(device, "app")) }
            .onFailure { Diagnostics.log("device register failed: ${it.message}", "WARN") }
        // The returned Result reflects the log ship alone, and it includes a failure from
        // cancellation.
        return runCatching { LogShipper.shipOnce(api, device, "app") }
    }
}
