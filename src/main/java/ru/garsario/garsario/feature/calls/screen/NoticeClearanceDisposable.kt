package ru.garsario.garsario.feature.calls.screen

import androidx.compose.runtime.DisposableEffectResult

/** Сбросить отступ уведомления при выходе из композиции. */
class NoticeClearanceDisposable(private val vm: CallScreenViewModel) : DisposableEffectResult {
    override fun dispose() {
        // Setting null clears the offset so it does not outlive this composition.
        vm.setNoticeClearance(null)
    }
}
