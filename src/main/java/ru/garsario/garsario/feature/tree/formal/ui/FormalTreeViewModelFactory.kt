package ru.garsario.garsario.feature.tree.formal.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

/** Фабрика экрана формальной ветки: провайдер из графа + SavedStateHandle из extras. */
internal val FormalTreeViewModelFactory: (CreationExtras) -> ViewModel = { extras ->
    val provider = checkNotNull(Xion.graph.viewModels().get(FormalTreeViewModel::class.java)) {
        "${FormalTreeViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`"
    }
    SavedStateHolder.with(extras.createSavedStateHandle()) { provider.get() as FormalTreeViewModel }
}
