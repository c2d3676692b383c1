/*
 * Builds the app's root background: two view models are fetched from the Xion graph inside a
 * saved-state scope, and their flows are collected as Compose state. The current ChatWallpaperMode
 * then picks which wallpaper layer WallpaperOnlyRoot draws beneath the caller's content. The
 * wallpaper view model supplies both the mode and the app settings, and the autumn view model
 * supplies only the autumn settings. Transparency comes from glassAllowed, so it follows the
 * system policy that function polls.
 */
package ru.garsario.garsario.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.ui.Modifier
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.core.theme.LocalAppPalette
import ru.garsario.garsario.core.theme.ChatWallpaperMode
import ru.garsario.garsario.ui.heritage.HeritageBackground
import ru.garsario.garsario.ui.wallpaper.AutumnHost
import ru.garsario.garsario.ui.wallpaper.AutumnWallpaperViewModel
import ru.garsario.garsario.ui.wallpaper.ChatWallpaperViewModel
import ru.garsario.garsario.ui.wallpaper.ThemeWallpaperLayer

/** Корневой фон приложения: обои выбранного режима под содержимым. */
@androidx.compose.runtime.Composable
fun AppWallpaperRoot(content: @androidx.compose.runtime.Composable BoxScope.() -> Unit) {
    // Fails at first composition if the graph has no provider for this view model.
    val wallpaper = viewModel<ChatWallpaperViewModel>(initializer = {
        val provider = Xion.graph.viewModels()[ChatWallpaperViewModel::class.java]
            ?: error("${ChatWallpaperViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
        SavedStateHolder.with(createSavedStateHandle()) { provider.get() as ChatWallpaperViewModel }
    })
    // Each collectAsState recomposes the root when its flow emits, so a mode change swaps the
    // wallpaper layer while the same content lambda is passed on.
    val mode by wallpaper.mode.collectAsState()
    val settings by wallpaper.appSettings.collectAsState()
    // This view model is resolved the same way as the wallpaper one and also fails at first
    // composition without a provider. It is created and collected in every mode, not only in
    // Autumn.
    val autumnViewModel = viewModel<AutumnWallpaperViewModel>(initializer = {
        val provider = Xion.graph.viewModels()[AutumnWallpaperViewModel::class.java]
            ?: error("${AutumnWallpaperViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
        SavedStateHolder.with(createSavedStateHandle()) { provider.get() as AutumnWallpaperViewModel }
    })
    val autumn by autumnViewModel.settings.collectAsState()
    val palette = LocalAppPalette.current
    WallpaperOnlyRoot(
        transparency = glassAllowed(), modifier = Modifier.fillMaxSize(), wallpaper = {
            when (mode) {
                // Theme and Plain both draw from the current palette, so a palette change repaints
                // them without any view model involved.
                ChatWallpaperMode.Theme -> ThemeWallpaperLayer(
                    palette, Modifier.fillMaxSize())
                ChatWallpaperMode.Plain -> Box(Modifier.fillMaxSize().background(palette.background))
                // Admin mode shows the heritage image URL from the app settings, with an empty
                // content lambda; nothing is layered inside the background itself.
                ChatWallpaperMode.Admin -> HeritageBackground(
                    settings.heritageImageUrl, Modifier.fillMaxSize(), 0.3f, false) {}
                // Autumn mode passes the palette and the collected autumn settings, also with
                // empty content, since the real content is drawn by WallpaperOnlyRoot above.
                ChatWallpaperMode.Autumn -> AutumnHost(palette, autumn) {}
            }
        }, content = content)
}
