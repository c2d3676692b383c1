package ru.garsario.garsario.feature.chats.ui.media.voice

import ru.garsario.garsario.core.log.Log

/**
 * Records how long each [VoiceStage] took. [now] defaults to the monotonic clock and [emit] to a
 * debug log line under the `XionVoice` tag.
 *
 * The stage is recorded whether the block returns or throws, and a failing emit never replaces the
 * block's result or failure.
 */
class VoiceTimings(
    private val now: () -> Long = System::nanoTime,
    private val emit: (VoiceStage, Long) -> Unit = { stage, ms ->
        Log.d("XionVoice", "timing stage=${stage.name} elapsedMs=$ms")
    },
) {
    /** Runs [block], stamps [stage] with its elapsed milliseconds, and returns (or rethrows) the block's outcome. */
    suspend fun <T> measure(stage: VoiceStage, block: suspend () -> T): T {
        // Read before the block, so time spent suspended counts toward the stage.
        val started = now()
        return try {
            block()
        } finally {
            // Integer division truncates: 1,999,999 ns logs as 1 ms. coerceAtLeast stops an
            // injected clock that steps backwards from logging a negative time. runCatching keeps
            // an emit failure from masking the block's result or exception.
            runCatching { emit(stage, ((now() - started) / 1_000_000).coerceAtLeast(0L)) }
        }
    }
}

/**
 * The player state as the note with [key] sees it: the full state when [key] is the state's key,
 * otherwise a default state that keeps only a failed key equal to [key].
 */
fun VoicePlayer.State.forNote(key: String): VoicePlayer.State = if (this.key == key) this else
    VoicePlayer.State(failedKey = failedKey?.takeIf { it == key })
