/*
 * Tracks the signed-in account and an epoch counter. Notices are stamped with stamp() when made
 * and checked later by accepts. The session hooks bump the epoch on logout and wipe, which rejects
 * every notice stamped earlier.
 */
package ru.garsario.garsario.core.push

import javax.inject.Inject
import javax.inject.Singleton
import ru.garsario.garsario.feature.auth.data.SessionCleanup
import ru.garsario.garsario.feature.auth.data.SessionHooks

@Singleton
class NotificationOwnership @Inject constructor() : SessionHooks {

    /**
     * Volatile so that owner can be read without the lock, as DesktopNotice.owned does.
     */
    @Volatile var owner: String? = null
        private set
    /**
     * Starts at 0, the same value as DesktopNotice's default ownerSession.
     */
    private var epoch = 0L

    /**
     * Only a real change bumps the epoch, so repeating the same account keeps earlier stamps
     * valid.
     */
    @Synchronized fun accountChanged(value: String?) { if (owner != value) { owner = value; epoch++ } }

    @Synchronized fun stamp(): Long = epoch

    /**
     * Accepts only notices for the current owner stamped in this epoch; logout or wipe bumps it,
     * rejecting all earlier notices.
     */
    @Synchronized fun accepts(notice: DesktopNotice, currentOwner: String?): Boolean =
        currentOwner != null && notice.ownerId == currentOwner && notice.ownerSession == epoch

    @Synchronized private fun invalidate() { epoch++ }

    override suspend fun beforeManualLogout() = invalidate()
    override suspend fun wipeUserData() = invalidate()
    /**
     * Here the bump runs inside cleanup.mutate rather than directly.
     */
    override suspend fun wipeUserData(cleanup: SessionCleanup) { cleanup.mutate { invalidate() } }
}
