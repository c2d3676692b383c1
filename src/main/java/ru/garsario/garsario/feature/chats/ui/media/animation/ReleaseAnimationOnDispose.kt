package ru.garsario.garsario.feature.chats.ui.media.animation

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * Releases this composition's hold on [owner] when the effect leaves.
 *
 * The holder count prevents one composition from clearing an animation another composition is
 * still rendering, while the final release evicts the entries belonging to its owner.
 */
internal fun DisposableEffectScope.releaseAnimationOnDispose(owner: Pair<*, *>?): DisposableEffectResult =
    onDispose { encodedChatAnimations.release(owner) }
