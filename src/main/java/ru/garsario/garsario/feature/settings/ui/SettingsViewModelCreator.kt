package ru.garsario.garsario.feature.settings.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

// Фабрика SettingsViewModel: провайдер берётся из графа `Xion`, SavedStateHandle — из extras.
internal object SettingsViewModelCreator : (CreationExtras) -> ViewModel {
    override fun invoke(extras: CreationExtras): ViewModel {
        // A missing entry means the class is not in the graph; fail with the required declaration
        // shape.
        val provider = Xion.graph.viewModels()[SettingsViewModel::class.java]
            ?: error("${SettingsViewModel::class.java.name} нет в графе: класс должен быть " +
                "`@Inject constructor(...) : ViewModel()`")
        // The supplier calls the provider only when invoked, not here.
        return SavedStateHolder.with(extras.createSavedStateHandle(), SettingsViewModelSupplier(provider))
    }
}
