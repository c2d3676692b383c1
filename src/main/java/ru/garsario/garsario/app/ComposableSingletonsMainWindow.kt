/*
 * Holds one shared composable lambda that only calls DesktopRoot.
 */
package ru.garsario.garsario.app

import androidx.compose.runtime.Composable

internal object ComposableSingletonsMainWindow {
    internal val `lambda$626683850`: @Composable () -> Unit = { DesktopRoot() }
}
