package ru.garsario.garsario.feature.chats.ui.media.voice

import ru.garsario.garsario.app.nav.ChatRoute

/**
 * The origin conversation of a voice note.
 */
data class VoiceSource(
    /** The [ChatRoute] of the conversation the note came from. */
    val route: ChatRoute,
    /** The sender's display name. */
    val senderName: String,
)
