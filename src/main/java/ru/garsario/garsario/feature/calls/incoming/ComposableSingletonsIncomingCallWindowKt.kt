/*
 * Holds one shared composable lambda that draws CallWallpaper stretched to fill all the space its
 * parent gives it.
 */
package ru.garsario.garsario.feature.calls.incoming

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.garsario.garsario.feature.calls.screen.CallWallpaper

object ComposableSingletonsIncomingCallWindowKt {
    internal val lambda_167975801: @Composable () -> Unit = {
        CallWallpaper(Modifier.fillMaxSize())
    }
}
