/*
 * Wraps a Graphics2D in a canvas-style API with a save/restore stack, transforms, clipping and
 * shape drawing. Each draw method builds an AWT shape from left/top/right/bottom edges and passes
 * it to draw, which applies the OverlayPaint's color, optional shader and fill or stroke. save
 * switches drawing to a copy of the current context, so later transforms and clips stay on that
 * copy until restoreToCount disposes it. Antialiasing is set once at construction, and copies made
 * by create() inherit it.
 */
package ru.garsario.garsario.core.calls.effects.processing

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.geom.Arc2D
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.RoundRectangle2D
import kotlin.collections.ArrayDeque

class OverlayCanvas(private var graphics: Graphics2D) {
    /**
     * Contexts in effect before each save(); its size is the current save depth.
     */
    private val saved = ArrayDeque<Graphics2D>()

    init {
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    }

    /**
     * Returns the depth after pushing, so the first save returns 1, and passing that to
     * restoreToCount undoes it.
     */
    fun save(): Int {
        saved.addLast(graphics)
        graphics = graphics.create() as Graphics2D
        return saved.size
    }
    /**
     * Pops and disposes while depth >= count, so count must be at least 1; otherwise the deque
     * empties and removeLast throws.
     */
    fun restoreToCount(count: Int) {
        while (saved.size >= count) {
            graphics.dispose()
            graphics = saved.removeLast()
        }
    }
    fun translate(x: Float, y: Float) = graphics.translate(x.toDouble(), y.toDouble())
    fun rotate(degrees: Float) = graphics.rotate(Math.toRadians(degrees.toDouble()))
    fun scale(x: Float, y: Float) = graphics.scale(x.toDouble(), y.toDouble())
    fun clipPath(path: OverlayPath) = graphics.clip(path.shape)
    fun drawPath(path: OverlayPath, paint: OverlayPaint) = draw(path.shape, paint)
    fun drawLine(x: Float, y: Float, xx: Float, yy: Float, paint: OverlayPaint) =
        draw(Line2D.Float(x, y, xx, yy), paint)
    /**
     * Converts centre and radius to a bounding box; (10, 10, 5) becomes 5, 5 to 15, 15.
     */
    fun drawCircle(x: Float, y: Float, r: Float, paint: OverlayPaint) =
        drawOval(x - r, y - r, x + r, y + r, paint)
    fun drawOval(l: Float, t: Float, r: Float, b: Float, paint: OverlayPaint) =
        draw(Ellipse2D.Float(l, t, r - l, b - t), paint)
    /**
     * RoundRectangle2D takes arc diameters, hence the radii are doubled.
     */
    fun drawRoundRect(l: Float, t: Float, r: Float, b: Float, rx: Float, ry: Float, paint: OverlayPaint) =
        draw(RoundRectangle2D.Float(l, t, r - l, b - t, rx * 2, ry * 2), paint)
    fun drawRoundRect(rect: OverlayRect, rx: Float, ry: Float, paint: OverlayPaint) =
        drawRoundRect(rect.l, rect.t, rect.r, rect.b, rx, ry, paint)
    /**
     * With start 0 and sweep 90, Arc2D gets -0 and -90 and runs clockwise on screen from 3 to 6
     * o'clock; center draws a pie slice.
     */
    fun drawArc(
        l: Float, t: Float, r: Float, b: Float,
        start: Float, sweep: Float, center: Boolean, paint: OverlayPaint,
    ) {
        // AWT arcs run counter-clockwise, so angles are negated.
        val shape = Arc2D.Float(
            l,
            t,
            r - l,
            b - t,
            -start,
            -sweep,
            if (center) Arc2D.PIE else Arc2D.OPEN,
        )
        draw(shape, paint)
    }
    private fun draw(shape: Shape, paint: OverlayPaint) {
        // Setting the color also resets the paint, so a shader from a previous call does not carry
        // over.
        graphics.color = Color(paint.color, true)
        paint.shader?.let { graphics.paint = it }
        if (paint.style == OverlayPaint.Style.FILL) graphics.fill(shape)
        else {
            // The round-capped stroke is rebuilt on each call; the FILL style leaves the stroke
            // untouched.
            graphics.stroke = BasicStroke(paint.strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            graphics.draw(shape)
        }
    }
}
