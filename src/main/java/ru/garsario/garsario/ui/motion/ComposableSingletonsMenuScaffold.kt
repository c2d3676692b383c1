/*
 * Holds two empty composable lambdas as shared constants; either can fill a composable slot
 * without drawing anything.
 */
package ru.garsario.garsario.ui.motion

import androidx.compose.runtime.Composable

/**
 * Shared no-op composable lambdas; invoking either emits no UI.
 */
internal object ComposableSingletonsMenuScaffold {
    internal val `lambda$264365593`: @Composable () -> Unit = {}

    internal val `lambda$339482968`: @Composable () -> Unit = {}
}
