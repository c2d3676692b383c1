/*
 * Moves the swipe offset straight to a fixed target, with no animation.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Snaps the swipe offset to a target. */
private class SnapSwipeOffset(
    private val offset: Animatable<Float, AnimationVector1D>,
    private val next: Float,
) {
    suspend fun snap() {
        // snapTo also cancels any running animation on the offset.
        offset.snapTo(next)
    }
}
