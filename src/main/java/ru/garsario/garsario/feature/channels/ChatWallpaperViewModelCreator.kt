/*
 * Builds a ChatWallpaperViewModel from creation extras. It finds the class's provider in the Xion
 * graph, then passes a saved-state handle from the extras and a provider-backed factory to
 * SavedStateHolder.with.
 */
package ru.garsario.garsario.feature.channels

import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.ui.wallpaper.ChatWallpaperViewModel

object ChatWallpaperViewModelCreator : (CreationExtras) -> ChatWallpaperViewModel {
    override fun invoke(extras: CreationExtras): ChatWallpaperViewModel {
        // With no provider for this class, error throws at once with the class name.
        val provider = Xion.graph.viewModels()[ChatWallpaperViewModel::class.java]
            ?: error("${ChatWallpaperViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
        return SavedStateHolder.with(extras.createSavedStateHandle(), ChatWallpaperViewModelFactory(provider))
    }
}
