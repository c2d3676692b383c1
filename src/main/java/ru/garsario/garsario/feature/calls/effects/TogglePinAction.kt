/*
 * Adapts a no-argument callback into one call to togglePin on the given settings.
 */
package ru.garsario.garsario.feature.calls.effects

import ru.garsario.garsario.core.calls.effects.CallEffectsSettings

private class TogglePinAction(
    private val settings: CallEffectsSettings,
) : () -> Unit {
    override fun invoke() {
        settings.togglePin()
    }
}
