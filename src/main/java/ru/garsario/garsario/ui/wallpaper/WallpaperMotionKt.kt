/*
 * Polls the system animation and power policy while in the foreground with a nonzero strength,
 * then publishes the resulting motion policy to its content.
 */
@file:JvmName("WallpaperMotionKt")

package ru.garsario.garsario.ui.wallpaper

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Outside a provider, readers get strength 0 and inactive, so nothing animates there. Because the
 * local is static, a new value recomposes the whole subtree.
 */
val LocalWallpaperMotion: ProvidableCompositionLocal<WallpaperMotionPolicy> =
    staticCompositionLocalOf { WallpaperMotionPolicy() }

@Composable
fun WallpaperMotionProvider(strength: Int, foreground: Boolean, content: @Composable () -> Unit) {
    var systemAllowed by remember { mutableStateOf(false) }
    // The key is whether strength is positive, not its value, so moving between nonzero strengths
    // keeps the same poll loop. Each restart reports false until the first check returns.
    LaunchedEffect(foreground, strength > 0) {
        systemAllowed = false
        while (foreground && strength > 0) {
            // The native query runs on the IO dispatcher, so a system setting change shows up
            // within about 5 s.
            systemAllowed = withContext(Dispatchers.IO) { WindowsWallpaperPolicy.allowed() }
            delay(5_000)
        }
    }
    // Strength is passed on even when motion is inactive.
    CompositionLocalProvider(
        LocalWallpaperMotion provides WallpaperMotionPolicy(strength, foreground && systemAllowed && strength > 0),
        content = content,
    )
}
