package ru.garsario.garsario.feature.profile.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

/** Фабрика SecurityViewModel из графа Xion с SavedStateHandle из extras. */
private val SecurityViewModelInitializer: (CreationExtras) -> ViewModel = {
    val provider = checkNotNull(Xion.graph.viewModels()[SecurityViewModel::class.java]) {
        "${SecurityViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`"
    }
    SavedStateHolder.with(it.createSavedStateHandle()) { provider.get() as SecurityViewModel }
}
