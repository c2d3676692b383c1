/*
 * Compose effect disposal that calls YouTubePlayback.app.stopChat with this route's chatId when
 * the effect leaves.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import ru.garsario.garsario.app.nav.ChatRoute

internal class ChatDisposeEffect(private val route: ChatRoute) : DisposableEffectResult {
    override fun dispose() {
        YouTubePlayback.app.stopChat(route.chatId)
    }
}
