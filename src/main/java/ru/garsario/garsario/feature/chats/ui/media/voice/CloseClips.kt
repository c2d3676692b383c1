/*
 * Stops and then closes a clip; a failed stop is ignored, and only the result of closing is
 * returned.
 */
package ru.garsario.garsario.feature.chats.ui.media.voice

import javax.sound.sampled.Clip

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.closeClips(clip: Clip): Result<Unit> {
    runCatching { clip.stop() }
    return runCatching { clip.close() }
}
