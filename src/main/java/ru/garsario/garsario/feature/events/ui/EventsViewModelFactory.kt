package ru.garsario.garsario.feature.events.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import javax.inject.Provider
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

/**
 * ViewModel factory for the events screen.
 */
val EventsViewModelFactory: (extras: CreationExtras) -> ViewModel = { extras ->
    val provider = Xion.graph.viewModels()[EventsViewModel::class.java] as Provider<*>?
        ?: error(
            "${EventsViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`",
        )
    SavedStateHolder.with(extras.createSavedStateHandle()) { provider.get() as EventsViewModel }
}
