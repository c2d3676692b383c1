package ru.garsario.garsario.feature.calls.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * Re-clamps the stored [resizedPosition] into the bounds spanned by the [corners] and snaps
 * [pos] onto it; if there is no stored override, animates to the current [corner] position
 * instead.
 */
internal suspend fun animateResizedPositionIntoBounds(
    pos: Animatable<Offset, AnimationVector2D>,
    corners: List<Offset>,
    resizedPosition: MutableState<Offset?>,
    corner: MutableIntState,
) {
    // corners needs at least three entries, indexed 0, 1 and 2, or the clamp below throws.
    val r = resizedPosition.value
    if (r != null) {
        // x between corners 1 and 0, y between corners 0 and 2; the upper bound never drops below the lower one.
        val cx = r.x.coerceIn(corners[1].x, corners[0].x.coerceAtLeast(corners[1].x))
        val cy = r.y.coerceIn(corners[0].y, corners[2].y.coerceAtLeast(corners[0].y))
        val clamped = Offset(cx, cy)
        // Stored back so the override stays within the new bounds; e.g. x 500 between 16 and 300
        // becomes 300.
        resizedPosition.value = clamped
        pos.snapTo(clamped)
    } else {
        pos.animateTo(corners[corner.intValue], spring())
    }
}
