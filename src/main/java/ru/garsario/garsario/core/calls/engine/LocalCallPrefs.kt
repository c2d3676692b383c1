/*
 * Exposes LocalSettings as CallPrefs: a wait for loading capped at 1.5 seconds, and getters that
 * read the current setting values on each access.
 */
package ru.garsario.garsario.core.calls.engine

import javax.inject.Inject
import kotlinx.coroutines.withTimeoutOrNull
import ru.garsario.garsario.core.storage.AudioRoutePref
import ru.garsario.garsario.core.storage.LocalSettings

class LocalCallPrefs @Inject constructor(
    private val settings: LocalSettings,
) : CallPrefs {
    // Waits for the settings to load, but gives up silently after LOAD_WAIT_MS.
    override suspend fun awaitLoaded() {
        // A timeout yields null, which is dropped, so callers carry on with whatever values are
        // loaded by then.
        withTimeoutOrNull(LOAD_WAIT_MS) { settings.awaitLoaded() }
    }

    override val weakNetMode: Boolean get() = settings.weakNetMode.value
    override val audioRoutePref: AudioRoutePref get() = settings.audioRoutePref.value

    private companion object { const val LOAD_WAIT_MS = 1_500L }
}
