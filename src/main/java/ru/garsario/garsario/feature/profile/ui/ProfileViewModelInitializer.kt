package ru.garsario.garsario.feature.profile.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

/** Берёт [ProfileViewModel] из графа Xion и создаёт её с SavedStateHandle из [CreationExtras]. */
@Suppress("TooGenericExceptionThrown")
internal val ProfileViewModelInitializer: CreationExtras.() -> ViewModel = {
    val provider = Xion.graph.viewModels()[ProfileViewModel::class.java]
        ?: throw IllegalStateException(
            "${ProfileViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`",
        )
    SavedStateHolder.with(createSavedStateHandle()) { provider.get() as ProfileViewModel }
}
