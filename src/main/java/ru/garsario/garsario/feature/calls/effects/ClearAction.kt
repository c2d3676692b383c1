/*
 * Adapts a no-argument callback into one call to clear on the given settings.
 */
package ru.garsario.garsario.feature.calls.effects

import ru.garsario.garsario.core.calls.effects.CallEffectsSettings

private class ClearAction(
    private val settings: CallEffectsSettings,
) : () -> Unit {
    override fun invoke() {
        settings.clear()
    }
}
