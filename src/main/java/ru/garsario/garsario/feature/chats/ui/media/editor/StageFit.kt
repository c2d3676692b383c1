package ru.garsario.garsario.feature.chats.ui.media.editor

/**
 * Maps points between normalized source space and view space.
 * toSource and toView are inverse.
 */
class StageFit(
    val matrix: FloatArray,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val unit: Float,
) {
    /**
     * The inverse is recomputed on each call. A zero w or h yields non-finite coordinates.
     */
    fun toSource(x: Float, y: Float, w: Int, h: Int): NPoint {
        val inv = PhotoGeometry.invert(matrix)
        val (sx, sy) = PhotoGeometry.map(inv, x, y)
        return NPoint(sx / w, sy / h)
    }

    fun toView(p: NPoint, w: Int, h: Int): Pair<Float, Float> =
        PhotoGeometry.map(matrix, p.x * w, p.y * h)
}
