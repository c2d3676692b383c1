/*
 * Creates the status settings view model: it fetches the SettingsViewModel provider, builds a
 * SavedStateHandle from the creation extras, and returns SavedStateHolder.with's result.
 */
package ru.garsario.garsario.feature.settings.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

internal object StatusSettingsViewModelFactory : (CreationExtras) -> ViewModel {
    override fun invoke(extras: CreationExtras): ViewModel {
        // A missing SettingsViewModel entry makes error() throw IllegalStateException with the
        // message below.
        val provider =
            Xion.graph.viewModels()[SettingsViewModel::class.java]
                ?: error("${SettingsViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
        val handle = extras.createSavedStateHandle()
        return SavedStateHolder.with(handle, StatusSettingsViewModelProvider(provider))
    }
}
