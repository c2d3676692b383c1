/*
 * Reacts to each session-owner emission by handing the owner to connectivity, starting it, and
 * reconfiguring the avatar story-badge store. The store gets an owner (signed-in account id plus
 * current session epoch) and a loader only when the emitted owner and the account id are both
 * non-null; otherwise both are null. The loader fetches an author's story statuses, rechecking
 * before and after the fetch that the app is in the foreground and the session is unchanged.
 */
package ru.garsario.garsario.app

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.AccountEnd
import ru.garsario.garsario.ui.avatar.AvatarStoryBadges
import ru.garsario.garsario.ui.avatar.StoryBadgeItem
import ru.garsario.garsario.ui.avatar.StoryBadgeLoader
import ru.garsario.garsario.ui.avatar.StoryBadgeOwner
import ru.garsario.garsario.ui.avatar.StoryBadgeResult

internal class SessionOwnerCollector(
    private val appStartup: AppStartup
) : FlowCollector<String?> {
    override suspend fun emit(owner: String?) {
        appStartup.connectivity.setSessionOwner(owner)
        // Called on every emission, including a null owner, and always after setSessionOwner.
        appStartup.connectivity.start()
        val account = appStartup.auth.state.value.user?.id
        val badgeOwner = if (owner != null && account != null) {
            StoryBadgeOwner(account, appStartup.tokens.sessionEpoch)
        } else {
            null
        }
        val badgeLoader = object : StoryBadgeLoader {
            override suspend fun load(requested: StoryBadgeOwner, userId: String): StoryBadgeResult {
                val captured = appStartup.auth.captureProfileSession()
                checkCurrent(requested, captured)
                val result = appStartup.stories.authorStatuses(userId)
                // The session may have changed while loading.
                checkCurrent(requested, captured)
                val seenState = appStartup.localSettings.statusesSeenState.value
                // Seen ids count only when the stored pair was saved for this account; another
                // account's set marks nothing as seen.
                val seenIds = if (seenState.first == requested.accountId) {
                    seenState.second
                } else {
                    emptySet()
                }
                return StoryBadgeResult(
                    result.items.filter { it.expiresAt != null }.map {
                        val expiration = checkNotNull(it.expiresAt)
                        StoryBadgeItem(
                            it.id,
                            it.id in seenIds,
                            expiration.toEpochMilli()
                        )
                    },
                    result.complete && result.items.all { it.expiresAt != null }
                )
            }
        }
        AvatarStoryBadges.store.configure(
            badgeOwner,
            if (badgeOwner == null) null else badgeLoader
        )
    }

    // Fails unless the app is in the foreground and the requested owner is still the signed-in session.
    private fun checkCurrent(requested: StoryBadgeOwner, captured: AccountEnd) {
        val current = appStartup.visibility.isForeground() &&
            appStartup.auth.state.value.user?.id == requested.accountId &&
            appStartup.tokens.sessionEpoch == requested.epoch
        // check throws IllegalStateException and aborts the load; the captured profile session is
        // then verified separately.
        check(current)
        appStartup.auth.checkProfileSession(captured)
    }
}
