package ru.garsario.garsario.feature.chats.ui.media.editor

/** A 2D point with component-wise addition and subtraction. */
data class NPoint(val x: Float, val y: Float) {
    /**
     * Both operators return a new point and leave the operands unchanged.
     */
    operator fun plus(o: NPoint) = NPoint(x + o.x, y + o.y)
    operator fun minus(o: NPoint) = NPoint(x - o.x, y - o.y)
}
