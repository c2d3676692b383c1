/*
 * Defines an animated-content lambda that shows OfflinePill only for a non-null NetStatus.
 */
package ru.garsario.garsario.ui.net

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import ru.garsario.garsario.core.net.NetStatus

internal val lambda_250551198: @Composable AnimatedContentScope.(NetStatus?) -> Unit = { s ->
    if (s != null) OfflinePill(s)
}
