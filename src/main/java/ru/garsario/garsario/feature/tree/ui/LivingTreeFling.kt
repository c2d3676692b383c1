package ru.garsario.garsario.feature.tree.ui

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateDecay
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Velocity

import ru.garsario.garsario.feature.tree.family.TreeTransform
import ru.garsario.garsario.feature.tree.family.TreeViewportMath

/**
 * Инерция после «отпускания пальца» (fling / decay): сдвигает [viewState] на
 * приращение затухающей анимации от начальной скорости [v].
 */
internal suspend fun animateFling(
    v: Velocity,
    viewState: TreeViewState,
    currentMath: State<TreeViewportMath>,
) {
    // The decay reports an absolute offset from zero, but pan takes a per-frame shift, so the
    // previous value is kept to get the difference.
    var last = Offset.Zero
    AnimationState(Offset.VectorConverter, Offset.Zero, Offset(v.x, v.y)).animateDecay(
        exponentialDecay(frictionMultiplier = 2.670f),
    ) {
        val d = value - last
        last = value
        // The transform before panning is kept so a move fully blocked by the guard can be
        // detected.
        val before = viewState.transform
        val next = currentMath.value.pan(before, d.x.toDouble(), d.y.toDouble())
        viewState.set(next)
        // Упёрлись в гард — дальнейшее движение бесполезно: снимаем анимацию. The first frame
        // reports the start value itself (no shift), so only a shift that the guard swallowed counts.
        if (d != Offset.Zero && next == before) cancelAnimation()
    }
}
