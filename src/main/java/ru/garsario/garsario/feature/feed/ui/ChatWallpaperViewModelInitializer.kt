/*
 * Creates a ChatWallpaperViewModel for a CreationExtras-based factory. It looks up the class's
 * provider in the Xion graph's view-model map. It then passes a SavedStateHandle taken from the
 * extras, together with a provider wrapper, to SavedStateHolder.with.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.ui.wallpaper.ChatWallpaperViewModel

// Находит провайдер ChatWallpaperViewModel в графе Xion и создаёт VM со SavedStateHandle из extras.
internal object ChatWallpaperViewModelInitializer : (CreationExtras) -> ViewModel {
    override fun invoke(extras: CreationExtras): ViewModel {
        // A missing entry makes error() throw IllegalStateException at creation, with a message
        // naming the class.
        val provider = Xion.graph.viewModels()[ChatWallpaperViewModel::class.java]
            ?: error("${ChatWallpaperViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
        return SavedStateHolder.with(extras.createSavedStateHandle(), ChatWallpaperViewModelProvider(provider))
    }
}
