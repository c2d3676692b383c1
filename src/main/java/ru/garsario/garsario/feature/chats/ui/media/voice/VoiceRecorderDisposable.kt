/*
 * Compose effect cleanup that disposes a voice recorder controller.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import androidx.compose.runtime.DisposableEffectResult
import ru.garsario.garsario.feature.chats.ui.media.VoiceRecorderState

internal class VoiceRecorderDisposable(
    private val controller: VoiceRecorderController,
    private val state: VoiceRecorderState,
) : DisposableEffectResult {
    override fun dispose() {
        controller.dispose()
        // The identity check keeps a newer controller already placed in state from being cleared.
        if (state.controller === controller) state.controller = null
    }
}
