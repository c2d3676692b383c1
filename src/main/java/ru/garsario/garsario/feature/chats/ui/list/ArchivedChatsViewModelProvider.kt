package ru.garsario.garsario.feature.chats.ui.list

import androidx.lifecycle.ViewModel
import javax.inject.Provider

/**
 * Провайдер `ViewModel` для архив-варианта списка чатов.
 */
internal class ArchivedChatsViewModelProvider(
    /** Фабрика `Provider` из графа. */
    private val provider: Provider<*>,
) : () -> ViewModel {

    /** Получить новый `ViewModel` из графа. */
    override fun invoke(): ViewModel = provider.get() as ArchivedChatsViewModel
}
