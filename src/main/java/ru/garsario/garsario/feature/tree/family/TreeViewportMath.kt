package ru.garsario.garsario.feature.tree.family

/**
 * Pure pan/zoom math for the tree canvas.
 * Content lives in content space; the transform maps it into the viewport.
 */
class TreeViewportMath(
    val contentWidth: Double,
    val contentHeight: Double,
    val margin: Double,
    val viewWidth: Double,
    val viewHeight: Double,
    val minScale: Double = MIN_SCALE,
    val maxScale: Double = MAX_SCALE,
) {
    private val boundsWidth get() = contentWidth + margin * 2
    private val boundsHeight get() = contentHeight + margin * 2

    /** Clamp a scale to the user limits and the content-fit floor. */
    fun clampScale(s: Double): Double {
        // Smallest scale that still fits the content in the viewport
        val floor = if (boundsWidth > 0.0 && boundsHeight > 0.0) {
            // The larger ratio makes the bounds cover the viewport on both axes. Example: view
            // 1000x800 and bounds 2000x1000 give 0.5 and 0.8, so the floor is 0.8.
            maxOf(viewWidth / boundsWidth, viewHeight / boundsHeight)
        } else {
            // Bounds with no positive size impose no floor.
            0.0
        }
        // The user limits win over the floor; coerceIn throws if minScale exceeds maxScale.
        return maxOf(s, floor).coerceIn(minScale, maxScale)
    }

    /**
     * Clamp the translation so the content can't be flung past the fit
     * margin. When the content is smaller than the viewport it centers
     * instead of sliding around.
     */
    fun clamp(t: TreeTransform): TreeTransform {
        val tx = clampAxis(t.tx, t.scale, viewWidth, contentWidth)
        val ty = clampAxis(t.ty, t.scale, viewHeight, contentHeight)
        return t.copy(tx = tx, ty = ty)
    }

    private fun clampAxis(t: Double, scale: Double, view: Double, content: Double): Double {
        // Example: margin 600, scale 1, content 2000 and view 1000 allow tx from -1600 to 600.
        val maxTx = margin * scale
        val minTx = view - (content + margin) * scale
        if (minTx > maxTx) return (minTx + maxTx) / 2 // content smaller — center
        return t.coerceIn(minTx, maxTx)
    }

    /**
     * Deltas are screen offsets added straight to the translation.
     */
    fun pan(t: TreeTransform, dx: Double, dy: Double): TreeTransform =
        clamp(t.copy(tx = t.tx + dx, ty = t.ty + dy))

    /** Zoom toward a focal point on screen. */
    fun zoom(t: TreeTransform, factor: Double, fx: Double, fy: Double): TreeTransform {
        val scale = clampScale(t.scale * factor)
        // Uses the clamped scale, not factor, since clamping may change it; t.scale must be
        // nonzero.
        val k = scale / t.scale
        // Scaling the offset from fx, fy by k keeps the content under the focal point in place
        // until clamping moves it.
        return clamp(
            TreeTransform(
                scale = scale,
                tx = fx - (fx - t.tx) * k,
                ty = fy - (fy - t.ty) * k,
            ),
        )
    }

    /** Transform that centers a content point in the viewport. */
    fun centeredOn(x: Double, y: Double, scale: Double = 1.0): TreeTransform =
        TreeTransform(scale, viewWidth / 2 - x * scale, viewHeight / 2 - y * scale)

    companion object {
        /** Default scale limits. */
        const val MIN_SCALE = 0.3
        const val MAX_SCALE = 2.5

        const val BOUNDARY_MARGIN = 600.0

        /**
         * Keeps the current scale while the next one is within 0.02 of it;
         * a larger change settles to the next scale.
         */
        fun settledScale(current: Double, next: Double): Double =
            if (kotlin.math.abs(next - current) > 0.02) next else current
    }
}
