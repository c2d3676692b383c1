/*
 * Creates the events settings view model: it takes the SettingsViewModel provider from the graph,
 * builds a SavedStateHandle from the extras, and returns what SavedStateHolder.with makes of them.
 */
package ru.garsario.garsario.feature.settings.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

internal object EventsSettingsViewModelFactory : (CreationExtras) -> ViewModel {
    override fun invoke(extras: CreationExtras): ViewModel {
        // If the SettingsViewModel key is absent, error() throws IllegalStateException and no view
        // model is created.
        val provider =
            Xion.graph.viewModels()[SettingsViewModel::class.java]
                ?: error("${SettingsViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
        val handle = extras.createSavedStateHandle()
        return SavedStateHolder.with(handle, EventsSettingsViewModelProvider(provider))
    }
}
