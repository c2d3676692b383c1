/*
 * Turns an untyped provider into a no-argument ChatWallpaperViewModel factory.
 */
package ru.garsario.garsario.feature.channels

import javax.inject.Provider
import ru.garsario.garsario.ui.wallpaper.ChatWallpaperViewModel

internal class ChatWallpaperViewModelFactory(
    private val provider: Provider<*>,
) : () -> ChatWallpaperViewModel {
    /**
     * The cast throws ClassCastException if the provider returns any other type.
     */
    override fun invoke(): ChatWallpaperViewModel = provider.get() as ChatWallpaperViewModel
}
