/*
 * Factory for the view model. It looks up a provider in the graph, fails if there is none, and
 * creates the instance with saved state built from the extras.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

/**
 * Создание [NewChatViewModel] из графа [Xion] по `NewChatViewModel::class.java`;
 * SavedStateHandle берётся из [CreationExtras].
 */
object NewChatViewModelInitializer : (CreationExtras) -> ViewModel {
    override operator fun invoke(extras: CreationExtras): ViewModel {
        // With no entry for the class, error throws IllegalStateException, and its message names
        // the class.
        val provider = Xion.graph.viewModels()[NewChatViewModel::class.java]
            ?: error("${NewChatViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
        // provider.get() runs in the block given to SavedStateHolder.with together with the handle
        // from extras, and its result is cast to NewChatViewModel.
        return SavedStateHolder.with(extras.createSavedStateHandle()) { provider.get() as NewChatViewModel }
    }
}
