package ru.garsario.garsario.feature.chats.ui.media.voice

/** One playable voice note: a [key] that identifies it and the [uri] a player opens. [source] is the note's conversation origin, `null` when it has none. Pure value. */
data class VoiceSequenceItem(
    val key: String,
    val uri: String,
    val source: VoiceSource? = null,
    /** Invoked when this note's playback starts. Defaults to a no-op. */
    val onStarted: () -> Unit = {},
)
