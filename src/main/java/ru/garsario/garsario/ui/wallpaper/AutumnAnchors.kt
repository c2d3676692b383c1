package ru.garsario.garsario.ui.wallpaper

import androidx.compose.ui.geometry.Rect

/**
 * Anchor rectangles for the wallpaper bird, keyed by bubble id, together with the layout bounds,
 * the animation clock and the bird state.
 */
class AutumnAnchors {
    /** Keyed by bubble id. */
    val bubbles: MutableMap<String, Rect> = mutableMapOf()

    /**
     * Both stay zero until assigned.
     */
    var root: Rect = Rect.Zero
    var viewport: Rect = Rect.Zero
    val bird = AutumnBird()

    /** Reports user activity to the bird at the current animation time. */
    fun interrupt() {
        // Uses the stored time, so advance time before interrupting.
        bird.interrupt(time)
    }

    /** Current animation time. */
    var time: Double = 0.0
}
