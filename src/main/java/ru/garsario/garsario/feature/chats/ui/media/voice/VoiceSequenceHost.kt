package ru.garsario.garsario.feature.chats.ui.media.voice

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.ui.media.common.playbackUri
import ru.garsario.garsario.feature.chats.ui.media.common.rememberChatMedia

/**
 * Binds the voice auto-play sequence of the given chat to the voice player
 * while the screen is at least STARTED and a user is signed in, and unbinds
 * it otherwise or when the host leaves the composition.
 */
@Composable
fun VoiceSequenceHost(
    route: ChatRoute,
    newestFirst: List<ChatMessage>,
    hidden: Set<String>,
) {
    val chatId = route.chatId
    val app = rememberChatMedia()
    val auth by app.authRepository().state.collectAsStateWithLifecycle()
    val myId = auth.user?.id
    val voicePlayback = app.voicePlayer()
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Plain collectAsState keeps updating below STARTED, so the SideEffect sees the stop and
    // unbinds; the lifecycle-aware collector stops collecting at that point and would leave the
    // last STARTED value in place.
    val lifecycleState by lifecycle.currentStateFlow.collectAsState()
    val hasWindowFocus = LocalWindowInfo.current.isWindowFocused

    // A new token whenever chat, user or lifecycle changes, so the DisposableEffect below unbinds
    // the previous registration before the new one binds.
    val registration = remember(chatId, myId, lifecycle) { Any() }

    // Oldest first; a message that cannot be played as a whole contributes a
    // null entry, and an audio attachment without a playback URI maps to null.
    val entries = remember(newestFirst, hidden, route, myId) {
        newestFirst.asReversed().flatMap { message ->
            if (message.chatId == chatId && message.id !in hidden && message.attachments.isNotEmpty()) {
                // A message mixing audio with other kinds becomes one null entry, so none of its
                // audio is queued.
                if (message.attachments.any { it.kind != "audio" }) {
                    listOf(null)
                } else {
                    message.attachments.map { attachment ->
                        attachment.playbackUri()?.let { uri ->
                            VoiceSequenceItem(
                                attachment.voiceIdentity ?: voicePlaybackKey(message.id, attachment.url),
                                uri,
                                VoiceSource(route, message.senderName.ifBlank { "Голосовое сообщение" }),
                            ) {
                                // Report a listen receipt for someone else's voice message not yet heard by us.
                                if (myId != null && message.senderId != myId && !message.isLocal &&
                                    myId !in attachment.listenedBy
                                ) {
                                    voicePlayback.receipt {
                                        app.messages().markListened(chatId, message.id, myId) {
                                            // The listen is marked only if the same user is still
                                            // signed in when it is reported.
                                            app.authRepository().state.value.user?.id == myId
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                listOf(null)
            }
        }
    }

    // Runs after every successful recomposition, so the player always gets the latest entries and
    // focus state.
    SideEffect {
        if (myId != null && lifecycleState.isAtLeast(Lifecycle.State.STARTED)) {
            voicePlayback.bindSequence(
                registration,
                lifecycle,
                entries,
                hasWindowFocus,
            )
        } else {
            voicePlayback.unbindSequence(registration)
        }
    }
    DisposableEffect(registration) { onDispose { voicePlayback.unbindSequence(registration) } }
}
