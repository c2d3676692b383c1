/*
 * Wraps a SettingsViewModel as an AudioRoutePref callback, so each chosen route goes to
 * setAudioRoute.
 */
package ru.garsario.garsario.feature.settings.ui

import ru.garsario.garsario.core.storage.AudioRoutePref

private class SettingsAudioRouteSetter(
    private val viewModel: SettingsViewModel,
) : ((AudioRoutePref) -> Unit) {
    override fun invoke(value: AudioRoutePref) {
        viewModel.setAudioRoute(value)
    }
}
