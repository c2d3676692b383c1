/*
 * On disposal, clears the control's pause toggle only while it still holds this exact function,
 * leaving any other function set there in place.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.runtime.DisposableEffectResult

private class TogglePauseDisposable(
  private val control: StatusPageControl,
  private val fn: () -> Unit,
) : DisposableEffectResult {
  override fun dispose() {
    if (control.togglePause === fn) control.togglePause = null
  }
}
