package ru.garsario.garsario.feature.calls.screen

import androidx.compose.runtime.DisposableEffectResult

/** При уходе из композиции сообщить, что меню свёрнуто. */
class ExpandedChangeDisposer(
    private val onExpandedChange: (Boolean) -> Unit,
) : DisposableEffectResult {
    /**
     * Reports false on leaving composition, so the owner isn't left with an expanded menu that no
     * longer exists.
     */
    override fun dispose() { onExpandedChange(false) }
}
