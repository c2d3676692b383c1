package ru.garsario.garsario.app.shell

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.feature.chats.ui.list.ChatsListViewModel

/**
 * Конструктор [ViewModel] для ключа [ChatsListViewModel]: берёт провайдер из графа
 * (нет в графе — ошибка) и создаёт модель с [androidx.lifecycle.SavedStateHandle]
 * из [CreationExtras].
 */
internal val ChatsListViewModelInitializer: (CreationExtras) -> ViewModel = {
    val provider = Xion.graph.viewModels()[
        ChatsListViewModel::class.java,
    ]
        ?: error("${ChatsListViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
    SavedStateHolder.with(
        it.createSavedStateHandle(),
        ChatsListViewModelProvider(provider),
    )
}
