/*
 * A suspend function of window visibility. When the window is hidden, it stops connectivity and
 * clears the avatar badge store at once. When it is visible, it combines auth state with a polled
 * session epoch through authSessionKey and passes each distinct key to SessionOwnerCollector. The
 * epoch flow never completes, so the call stays suspended until cancellation or a failure, and
 * then the same teardown runs.
 */
package ru.garsario.garsario.app

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import ru.garsario.garsario.ui.avatar.AvatarStoryBadges

internal class ForegroundSessionWatch(
    private val appStartup: AppStartup,
) : suspend (Boolean) -> Unit {
    override suspend operator fun invoke(visible: Boolean) {
        // When hidden, tear down directly; collection never starts here, so the finally block
        // below does not run.
        if (!visible) {
            appStartup.connectivity.stop()
            AvatarStoryBadges.store.configure(null, null)
            return
        }
        try {
            // Polls the current session epoch every 500 ms.
            val sessionEpochs = flow {
                // Ends only when the collecting coroutine is cancelled, which is observed at
                // delay.
                while (true) {
                    // The epoch is read fresh on every pass, and distinctUntilChanged drops the
                    // repeats between real changes.
                    emit(appStartup.tokens.sessionEpoch)
                    delay(500)
                }
            }.distinctUntilChanged()
            // Repeated authEpoch results are dropped, so the collector sees only changes.
            combine(appStartup.auth.state, sessionEpochs, ::authSessionKey)
                .distinctUntilChanged()
                .collect(SessionOwnerCollector(appStartup))
        } finally {
            // Tear down whether collection ends normally, fails or is cancelled.
            appStartup.connectivity.stop()
            AvatarStoryBadges.store.configure(null, null)
        }
    }
}
