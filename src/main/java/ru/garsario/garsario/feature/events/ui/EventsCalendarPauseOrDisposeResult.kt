package ru.garsario.garsario.feature.events.ui

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Pause-or-dispose result of the calendar screen's resume effect; it does nothing on pause or dispose.
 */
private class EventsCalendarPauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Nothing is undone on pause or dispose; the only work here is casting the scope to
     * LifecycleOwner.
     */
    override fun runPauseOrOnDisposeEffect() {
        @Suppress("UNUSED_VARIABLE")
        val lifecycleOwner = scope as LifecycleOwner
    }
}
