/*
 * Creates the calls settings view model by pairing the graph's SettingsViewModel provider with a
 * SavedStateHandle built from the creation extras, then passing both to SavedStateHolder.with.
 */
package ru.garsario.garsario.feature.settings.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

internal object CallsSettingsViewModelFactory : (CreationExtras) -> ViewModel {
    override fun invoke(extras: CreationExtras): ViewModel {
        // If the graph has no SettingsViewModel entry, error() throws IllegalStateException with
        // the message below.
        val provider =
            Xion.graph.viewModels()[SettingsViewModel::class.java]
                ?: error("${SettingsViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
        val handle = extras.createSavedStateHandle()
        return SavedStateHolder.with(handle, CallsSettingsViewModelProvider(provider))
    }
}
