/*
 * Takes a new clip from the player and opens it on the window's byte range in the given format.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.Clip

import kotlin.jvm.internal.Ref

internal suspend fun VoicePlayer.openClip(
    opened: Ref.ObjectRef<Clip>,
    format: AudioFormat,
    window: VoicePcmStretch.Window,
) {
    val c = newClip()
    // The clip is stored before open, so the caller's reference still holds it if open throws.
    opened.element = c
    c.open(format, window.bytes, window.offset, window.length)
}
