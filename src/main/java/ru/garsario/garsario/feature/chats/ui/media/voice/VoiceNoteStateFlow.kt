/*
 * Wraps a shared player state flow so every state it emits first passes through forNote with this
 * message's playbackKey before the collector receives it.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Scopes one [VoicePlayer] flow to a single message.
 */
internal class VoiceNoteStateFlow(
    private val source: Flow<VoicePlayer.State>,
    private val playbackKey: String,
) : Flow<VoicePlayer.State> {
    override suspend fun collect(collector: FlowCollector<VoicePlayer.State>) {
        source.collect { state -> collector.emit(state.forNote(playbackKey)) }
    }
}
