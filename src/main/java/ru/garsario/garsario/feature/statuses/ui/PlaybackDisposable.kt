/*
 * Wraps a status playback so that disposing this effect result also disposes that playback.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.runtime.DisposableEffectResult

private class PlaybackDisposable(
  private val playback: StatusPlayback,
) : DisposableEffectResult {
  override fun dispose() {
    playback.dispose()
  }
}
