package ru.garsario.garsario.feature.tree.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

/**
 * Фабрика [FamilySettingsViewModel]: провайдер берётся из графа,
 * `SavedStateHandle` создаётся из extras.
 */
internal val FamilySettingsViewModelFactory: (CreationExtras) -> ViewModel = { extras ->
    val provider = checkNotNull(Xion.graph.viewModels().get(FamilySettingsViewModel::class.java)) {
        "${FamilySettingsViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`"
    }
    SavedStateHolder.with(extras.createSavedStateHandle()) { provider.get() as FamilySettingsViewModel }
}
