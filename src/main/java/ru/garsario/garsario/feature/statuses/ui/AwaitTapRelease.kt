package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref
import ru.garsario.garsario.ui.platform.VideoPlayerState

/**
 * Waits until the press is released (or cancelled), then ends the hold if one
 * is still active.
 */
private suspend fun PressGestureScope.awaitTapRelease(
  offset: Offset,
  holding: Ref.BooleanRef,
  playback: StatusPlayback,
  video: VideoPlayerState?,
  videoHeld: MutableState<Boolean>,
  held: MutableState<Boolean>,
) {
  // Returns on release and on cancellation alike. The result is ignored, so a cancelled press
  // still ends the hold.
  tryAwaitRelease()
  if (holding.element) {
    // Cleared before holdEnd, so each press ends its hold at most once.
    holding.element = false
    holdEnd(playback, video, videoHeld, held)
  }
}

/** Ends a press-and-hold: the photo timer runs on, and a video paused by the hold plays again. */
private fun holdEnd(
  playback: StatusPlayback,
  video: VideoPlayerState?,
  videoHeld: MutableState<Boolean>,
  held: MutableState<Boolean>,
) {
  playback.onHoldEnd()
  held.value = false
  if (videoHeld.value) {
    videoHeld.value = false
    video?.play()
  }
}
