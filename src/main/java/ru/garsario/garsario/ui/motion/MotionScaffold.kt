/*
 * Stands in for the Material3 Scaffold with the same parameters and defaults. The only change is
 * that the container and content colours are routed through motionColor before reaching it. Slots,
 * insets and content go through untouched.
 */
package ru.garsario.garsario.ui.motion

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.contentColorFor
import androidx.compose.material3.Scaffold as M3Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** M3 Scaffold whose container and content colours follow a theme change with motion. */
@Composable
fun Scaffold(
    modifier: Modifier = Modifier,
    topBar: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    snackbarHost: @Composable () -> Unit = {},
    floatingActionButton: @Composable () -> Unit = {},
    containerColor: Color = MaterialTheme.colorScheme.background,
    contentColor: Color = contentColorFor(containerColor),
    contentWindowInsets: WindowInsets = ScaffoldDefaults.contentWindowInsets,
    content: @Composable (PaddingValues) -> Unit,
) {
    // The default contentColor is taken from the raw containerColor before either goes through
    // motionColor. Each colour then passes through motionColor on its own.
    M3Scaffold(
        modifier = modifier,
        topBar = topBar,
        bottomBar = bottomBar,
        snackbarHost = snackbarHost,
        floatingActionButton = floatingActionButton,
        containerColor = motionColor(containerColor),
        contentColor = motionColor(contentColor),
        contentWindowInsets = contentWindowInsets,
        content = content,
    )
}
