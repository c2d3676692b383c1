/*
 * Turns an untyped javax.inject Provider into a ViewModel factory function.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.lifecycle.ViewModel
import javax.inject.Provider
import ru.garsario.garsario.ui.wallpaper.ChatWallpaperViewModel

@Suppress("UNCHECKED_CAST")
internal class ChatWallpaperViewModelProvider(private val provider: Provider<*>) : () -> ViewModel {
    /**
     * Each call casts get() to ChatWallpaperViewModel, so any other type throws
     * ClassCastException.
     */
    override fun invoke(): ViewModel = provider.get() as ChatWallpaperViewModel
}
