package ru.garsario.garsario.app

import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.chats.ui.chat.YouTubePlayback

// Stops playback, releases account-bound media and drops ringing calls once the user is signed out.
internal class AuthStatusEndCollector(
    private val appStartup: AppStartup
) : FlowCollector<AuthStatus> {
    override suspend fun emit(status: AuthStatus) {
        // Every other status is ignored, so a repeated Unauthenticated emission repeats all four
        // release calls.
        if (status != AuthStatus.Unauthenticated) return
        YouTubePlayback.app.stopAll()
        appStartup.youtubeCards.accountEnded()
        appStartup.storyMedia.retire()
        // A call still ringing is dropped without a missed-call report.
        appStartup.incomingCalls.resetForLogout()
    }
}
