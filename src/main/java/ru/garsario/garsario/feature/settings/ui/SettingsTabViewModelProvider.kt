/*
 * Adapts an untyped Provider into a view-model supplier, casting each get() result to
 * SettingsViewModel.
 */
package ru.garsario.garsario.feature.settings.ui

import androidx.lifecycle.ViewModel
import javax.inject.Provider

internal class SettingsTabViewModelProvider(
    private val provider: Provider<*>,
) : (() -> ViewModel) {
    override fun invoke(): ViewModel = provider.get() as SettingsViewModel
}
