package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.runtime.DisposableEffectResult

// Marks the status viewer as closed when the effect leaves composition.
internal class StatusViewerOpenDisposable(
    private val vm: StatusesViewModel,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, so the flag resets however the viewer closes.
     */
    override fun dispose() = vm.setViewerOpen(false)
}
