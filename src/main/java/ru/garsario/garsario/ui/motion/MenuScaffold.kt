/*
 * Builds a menu screen on a Material 3 Scaffold whose content fills the whole area while a
 * gradient-shaded header floats over its top. The header's measured height is kept in state and
 * turned into the top padding handed to content, so content first composes with zero top padding
 * and recomposes once the header has been measured. The header colour comes from a simple
 * brightness test on the theme background.
 */
package ru.garsario.garsario.ui.motion

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/**
 * Menu-style screen scaffold.
 *
 * The content fills the whole scaffold, and the top bar is laid over it
 * on a translucent vertical gradient, so content scrolling behind the
 * header stays visible.
 *
 * - The header shade is dark for dark backgrounds and a translucent copy
 *   of the background otherwise.
 * - Content gets its top padding from the header's measured height via
 *   `onSizeChanged`, plus a fixed bottom padding.
 */
@Composable
fun MenuScaffold(
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    topBar: @Composable () -> Unit,
    snackbarHost: @Composable () -> Unit = {},
    floatingActionButton: @Composable () -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    // Starts at 0, so content gets no top padding until the header reports its height; that write
    // then recomposes with the measured value.
    var topPx by remember { mutableIntStateOf(0) }
    // density turns the header's pixel height into the dp value PaddingValues needs.
    val density = LocalDensity.current
    val cs = MaterialTheme.colorScheme
    // A channel sum below 1.5 means the average channel is under half, so the background counts as
    // dark: black sums to 0, white to 3.
    val headerShade = if (cs.background.red + cs.background.green + cs.background.blue < 1.5f) {
        // A background of (0.10, 0.12, 0.15) sums to 0.37, so it gets this 55% black shade; (0.9,
        // 0.9, 0.9) sums to 2.7 and takes the else branch.
        Color.Black.copy(alpha = 0.55f)
    } else {
        cs.background.copy(alpha = 0.92f)
    }
    // Zero contentWindowInsets means the Scaffold adds no system-bar padding of its own, so any
    // inset handling is left to topBar and content.
    Scaffold(
        modifier = modifier,
        snackbarHost = snackbarHost,
        floatingActionButton = floatingActionButton,
        containerColor = containerColor,
        contentColor = cs.onBackground,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) {
        Box(modifier = Modifier.Companion.fillMaxSize()) {
            // The Scaffold's own inner padding is not used; only the header height and a fixed
            // bottom gap reach the content.
            val pad = PaddingValues(
                top = with(density) { topPx.toDp() },
                bottom = 24.dp,
            )
            // Content is placed before the header so the header Box draws over it.
            content(pad)

            // The shade fades to fully transparent at the header's bottom edge.
            Box(
                modifier = Modifier.Companion
                    .fillMaxWidth()
                    .onSizeChanged { topPx = it.height }
                    .background(
                        Brush.verticalGradient(listOf(headerShade, headerShade.copy(alpha = 0f)))
                    ),
            ) {
                // Any change in topBar's height is reported through onSizeChanged and moves the
                // content's top padding with it.
                topBar()
            }
        }
    }
}
