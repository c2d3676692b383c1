package ru.garsario.garsario.feature.settings.ui

import androidx.lifecycle.ViewModel
import javax.inject.Provider

internal class SettingsViewModelSupplier(private val provider: Provider<*>) : () -> ViewModel {
    /**
     * An unchecked cast: a provider of another type throws ClassCastException here.
     */
    override fun invoke(): ViewModel = provider.get() as SettingsViewModel
}
