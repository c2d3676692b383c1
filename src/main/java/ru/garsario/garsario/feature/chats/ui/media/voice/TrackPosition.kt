/*
 * Writes the clip position into the player's state every 100 ms until the scope is cancelled or
 * the clip changes.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import javax.sound.sampled.Clip

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

internal suspend fun VoicePlayer.trackPosition(scope: CoroutineScope, expectedClip: Clip) {
    // Comparing with expectedClip ends an old loop once clip is replaced or cleared.
    while (scope.isActive && clip == expectedClip) {
        _state.update { it.copy(positionMs = currentPosition()) }
        delay(100)
    }
}
