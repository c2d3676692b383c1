package ru.garsario.garsario.core.push

import javax.inject.Inject
import javax.inject.Singleton

/** Device-token registration for the current session; currently a no-op. */
@Singleton
internal class DeviceRegistration @Inject constructor() {
    /**
     * The body is empty, so awaiting this call has no effect.
     */
    suspend fun registerCurrent() {
    }
}
