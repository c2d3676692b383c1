/*
 * Creates the archived-chats ViewModel from CreationExtras by looking up its provider in the Xion
 * graph and passing that provider to SavedStateHolder.with together with a SavedStateHandle.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

/**
 * Инициализатор `ViewModel` для архив-варианта списка чатов.
 */
private object ArchivedChatsViewModelInitializer : (CreationExtras) -> ViewModel {

    /** Создать `ViewModel` с обёрткой `SavedStateHandle`. */
    override fun invoke(extras: CreationExtras): ViewModel {
        // The provider is looked up by class object, and a missing entry throws
        // IllegalStateException.
        val provider = Xion.graph.viewModels()[ArchivedChatsViewModel::class.java] ?: error(
            "${ArchivedChatsViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`",
        )
        // The SavedStateHandle comes from this call's extras, and the wrapper casts the provider's
        // result to ArchivedChatsViewModel.
        return SavedStateHolder.with(extras.createSavedStateHandle(), ArchivedChatsViewModelProvider(provider))
    }
}
