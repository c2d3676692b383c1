package ru.garsario.garsario.feature.auth.data

/**
 * Platform data-wipe hooks. Defaults are no-ops.
 */
interface SessionHooks {
    /** Runs before a manual logout. Default no-op. */
    suspend fun beforeManualLogout() {}

    /** Local cleanup of user data. Default no-op. */
    suspend fun wipeUserData() {}

    /** Runs [wipeUserData] only while [cleanup] is still current. */
    suspend fun wipeUserData(cleanup: SessionCleanup) {
        // Checked once before the call; becoming stale during wipeUserData does not stop it.
        if (cleanup.isCurrent()) wipeUserData()
    }
}
