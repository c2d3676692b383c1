package ru.garsario.garsario.app

import kotlinx.coroutines.delay

/**
 * Clears the contact names whenever the signed-in user changes; while a user is
 * signed in, refreshes them every 30 seconds.
 */
internal suspend fun AppStartup.refreshContactNames(userId: String?) {
    // Clearing before the null check drops the old names on sign-out too.
    contactNames.clear()
    if (userId == null) return
    // Never returns normally; only cancelling the calling coroutine stops this loop.
    while (true) {
        contactNames.refresh(userId)
        delay(30_000)
    }
}
