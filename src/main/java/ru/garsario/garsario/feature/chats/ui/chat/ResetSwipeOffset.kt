package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Animates the swipe offset back to rest. */
private class ResetSwipeOffset(private val offset: Animatable<Float, AnimationVector1D>) {
    suspend fun reset() {
        // Suspends until the offset reaches 0; a later animateTo or snapTo cancels it.
        offset.animateTo(0f)
    }
}
