/*
 * Computes the PCM window for a start time and speed from the format's sample rate. The callback
 * throws once the given context is cancelled, so the stretch can stop whenever it calls it.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import javax.sound.sampled.AudioFormat

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.ensureActive

internal suspend fun stretchWindow(
    pcm: ByteArray,
    format: AudioFormat,
    startMs: Long,
    speed: Double,
    context: CoroutineContext,
): VoicePcmStretch.Window =
    VoicePcmStretch.window(pcm, format.sampleRate, startMs, speed) { context.ensureActive() }
