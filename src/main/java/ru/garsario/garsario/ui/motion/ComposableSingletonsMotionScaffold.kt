/*
 * Holds four empty composable lambdas as shared constants, interchangeable wherever a composable
 * slot must be filled with nothing.
 */
package ru.garsario.garsario.ui.motion

import androidx.compose.runtime.Composable

/**
 * Four shared no-op composable lambdas; calling any of them emits nothing.
 */
internal object ComposableSingletonsMotionScaffold {
    internal val `lambda$1643901546`: @Composable () -> Unit = {}

    internal val `lambda$-409100454`: @Composable () -> Unit = {}

    internal val `lambda$-987250565`: @Composable () -> Unit = {}

    internal val `lambda$1120935290`: @Composable () -> Unit = {}
}
