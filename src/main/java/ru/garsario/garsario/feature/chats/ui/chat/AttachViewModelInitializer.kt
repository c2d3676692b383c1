/*
 * Builds AttachViewModel for the lifecycle ViewModel factory. It finds the provider in the graph's
 * view-model map and creates the instance with a SavedStateHandle made from the creation extras.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras

import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.feature.chats.ui.media.attach.AttachViewModel

// Инициализатор AttachViewModel из DI-графа с SavedStateHandle.
object AttachViewModelInitializer : Function1<CreationExtras, ViewModel> {
  override fun invoke(viewModel: CreationExtras): ViewModel {
    // The lookup is keyed by the exact class, and a missing entry fails at once instead of handing
    // null on.
    val provider = Xion.graph.viewModels()[AttachViewModel::class.java]
        ?: throw IllegalStateException(AttachViewModel::class.java.name +
            " нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
    // The handle is made from the extras first and then passed to SavedStateHolder.with together
    // with the creator.
    return SavedStateHolder.with(
        viewModel.createSavedStateHandle(),
        AttachViewModelCreator(provider),
    )
  }
}
