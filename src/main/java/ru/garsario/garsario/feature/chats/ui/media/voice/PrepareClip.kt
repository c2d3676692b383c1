/*
 * Builds a speed-adjusted PCM window from a start offset, then opens a clip on it while holding
 * the player's device mutex, timing both stages. Cancellation is checked after the stretch and
 * again inside the lock, so a cancelled request opens no device.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.Clip

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

internal suspend fun VoicePlayer.prepareClip(
    scope: CoroutineScope,
    pcm: ByteArray,
    format: AudioFormat,
    startMs: Long,
    speed: Double,
    opened: Ref.ObjectRef<Clip>,
) {
    val context = scope.coroutineContext
    val window = timings.measure(VoiceStage.PREPARE) {
        stretchWindow(pcm, format, startMs, speed, context)
    }
    scope.ensureActive()
    // A window of zero or negative length opens no clip.
    if (window.length <= 0) return

    deviceMutex.withLock {
        // Checked again after taking the lock, because waiting for it can outlast a cancellation.
        context.ensureActive()
        timings.measure(VoiceStage.DEVICE_OPEN) {
            openClip(opened, format, window)
        }
    }
}
