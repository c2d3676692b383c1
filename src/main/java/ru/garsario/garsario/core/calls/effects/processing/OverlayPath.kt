package ru.garsario.garsario.core.calls.effects.processing

import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D

class OverlayPath {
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
    // Like a canvas path, closing an empty path does nothing (Path2D would throw).
    fun close() { if (shape.currentPoint != null) shape.closePath() }
    // Short forms named after the SVG path commands.
    fun M(x: Float, y: Float) = moveTo(x, y)
    fun L(x: Float, y: Float) = lineTo(x, y)
    fun Q(x: Float, y: Float, xx: Float, yy: Float) = quadTo(x, y, xx, yy)
    fun C(x: Float, y: Float, xx: Float, yy: Float, xxx: Float, yyy: Float) = cubicTo(x, y, xx, yy, xxx, yyy)
    fun Z() = close()
    /** One cubic segment from the first six values, then a quadratic segment from each four after it. */
    fun cubics(vararg xy: Float) {
        cubicTo(xy[0], xy[1], xy[2], xy[3], xy[4], xy[5])
        var i = 6
        while (i + 3 < xy.size) {
            quadTo(xy[i], xy[i + 1], xy[i + 2], xy[i + 3])
            i += 4
        }
    }
    fun reset() = shape.reset()
    /**
     * Adds the circle as a separate closed subpath, not joined to the current point.
     */
    fun addCircle(x: Float, y: Float, r: Float) =
        shape.append(Ellipse2D.Float(x - r, y - r, r * 2, r * 2), false)
}
