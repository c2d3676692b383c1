package ru.garsario.garsario.app.shell

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

/** См. [ChatsListViewModelInitializer]. */
internal val DesktopShellViewModelInitializer: (CreationExtras) -> ViewModel = {
    val provider = Xion.graph.viewModels()[
        DesktopShellViewModel::class.java,
    ]
        ?: error("${DesktopShellViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
    SavedStateHolder.with(
        it.createSavedStateHandle(),
        DesktopShellViewModelProvider(provider),
    )
}
