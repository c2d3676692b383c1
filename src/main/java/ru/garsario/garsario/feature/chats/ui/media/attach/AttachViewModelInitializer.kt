/*
 * Builds the attach view model through the dependency graph, keeping the screen's saved state in
 * scope while the provider runs.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import javax.inject.Provider
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion

/**
 * Инициализатор [AttachViewModel]: берёт `Provider` из графа [Xion] и вызывает
 * `Provider.get()` внутри [SavedStateHolder.with], чтобы при создании был доступен
 * `SavedStateHandle` этого экрана.
 */
internal object AttachViewModelInitializer : (CreationExtras) -> ViewModel {
    override fun invoke(extras: CreationExtras): ViewModel {
        // If the graph has no entry for this class, error throws IllegalStateException instead of
        // creating the view model some other way.
        @Suppress("UNCHECKED_CAST")
        val provider = Xion.graph.viewModels()[AttachViewModel::class.java] as Provider<AttachViewModel>?
            ?: error(
                "${AttachViewModel::class.java.name} нет в графе: класс должен быть " +
                    "`@Inject constructor(...) : ViewModel()`"
            )
        // The handle is made from the extras first, so it can be passed to the holder scope that
        // wraps provider.get().
        val handle = extras.createSavedStateHandle()
        return SavedStateHolder.with(handle) { provider.get() }
    }
}
