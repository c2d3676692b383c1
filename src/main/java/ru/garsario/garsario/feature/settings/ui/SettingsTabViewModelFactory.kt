/*
 * Creates the settings tab view model by looking up the SettingsViewModel provider, deriving a
 * SavedStateHandle from the extras, and handing both to SavedStateHolder.with.
 */
package ru.garsario.garsario.feature.settings.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

internal object SettingsTabViewModelFactory : (CreationExtras) -> ViewModel {
    override fun invoke(extras: CreationExtras): ViewModel {
        // When the graph lacks SettingsViewModel, error() throws IllegalStateException instead of
        // returning null.
        val provider =
            Xion.graph.viewModels()[SettingsViewModel::class.java]
                ?: error("${SettingsViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
        val handle = extras.createSavedStateHandle()
        return SavedStateHolder.with(handle, SettingsTabViewModelProvider(provider))
    }
}
