/*
 * Builds the chats list ViewModel from the graph's map of ViewModel providers. If no provider is
 * registered for ChatsListViewModel, checkNotNull throws an IllegalStateException whose message
 * names the class and the expected @Inject constructor form. Otherwise it hands a SavedStateHandle
 * from the creation extras and a factory over that provider to SavedStateHolder.with.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import javax.inject.Provider
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

object ChatsListViewModelCreator : Function1<CreationExtras, ViewModel> {
    override fun invoke(extras: CreationExtras): ViewModel {
        val provider =
            Xion.graph.viewModels()[ChatsListViewModel::class.java]
                as Provider<*>?
        checkNotNull(provider) {
            ChatsListViewModel::class.java.name +
                " нет в графе: класс должен быть " +
                "`@Inject constructor(...) : ViewModel()`"
        }
        return SavedStateHolder.with(extras.createSavedStateHandle(), ChatsListViewModelFactory(provider))
    }
}
