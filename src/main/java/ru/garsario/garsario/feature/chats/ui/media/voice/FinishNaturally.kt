/*
 * Passes a clip and its request value on to the player's naturalEnd handling.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import javax.sound.sampled.Clip

internal fun VoicePlayer.finishNaturally(clip: Clip, request: Long) {
    naturalEnd(clip, request)
}
