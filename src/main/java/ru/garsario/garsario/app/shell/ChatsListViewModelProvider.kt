package ru.garsario.garsario.app.shell

import androidx.lifecycle.ViewModel
import javax.inject.Provider
import ru.garsario.garsario.feature.chats.ui.list.ChatsListViewModel

/**
 * Фабрика для [ChatsListViewModelInitializer]: лениво достаёт [ChatsListViewModel]
 * из провайдера графа.
 */
internal class ChatsListViewModelProvider(private val provider: Provider<*>) : () -> ViewModel {
    /**
     * Called lazily, on each invoke; a provider of another type makes this cast throw
     * ClassCastException.
     */
    override fun invoke() = provider.get() as ChatsListViewModel
}
