package ru.garsario.garsario.feature.themes.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

/** Создаёт [ThemesViewModel] из графа [Xion] с SavedStateHandle, собранным из [CreationExtras]. */
internal val ThemesViewModelInitializer: CreationExtras.() -> ViewModel = {
    val provider = Xion.graph.viewModels()[ThemesViewModel::class.java]
        ?: error("${ThemesViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
    SavedStateHolder.with(createSavedStateHandle()) { provider.get() as ThemesViewModel }
}
