package ru.garsario.garsario.core.calls.effects.processing

import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D

internal class OverlayPath {
    val shape = Path2D.Float()
    fun moveTo(x: Float, y: Float) = shape.moveTo(x, y)
    fun lineTo(x: Float, y: Float) = shape.lineTo(x, y)
    fun quadTo(x: Float, y: Float, xx: Float, yy: Float) =
        shape.quadTo(x, y, xx, yy)
    /**
     * Takes two control points, then the end point.
     */
    fun cubicTo(x: Float, y: Float, xx: Float, yy: Float, xxx: Float, yyy: Float) =
        shape.curveTo(x, y, xx, yy, xxx, yyy)
    fun close() = shape.closePath()
    fun reset() = shape.reset()
    /**
     * Adds the circle as a separate closed subpath, not joined to the current point.
     */
    fun addCircle(x: Float, y: Float, r: Float) =
        shape.append(Ellipse2D.Float(x - r, y - r, r * 2, r * 2), false)
}
