package ru.garsario.garsario.feature.events.common

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Result of a resume effect whose work needs no cleanup on pause or dispose.
 */
public class ResumeRefreshEffect(private val scope: LifecycleResumePauseEffectScope) : LifecyclePauseOrDisposeEffectResult {
  override fun runPauseOrOnDisposeEffect() {
    // При паузе или уходе с экрана делать нечего.
  }
}
