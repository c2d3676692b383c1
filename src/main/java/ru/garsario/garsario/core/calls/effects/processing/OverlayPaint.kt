package ru.garsario.garsario.core.calls.effects.processing

/**
 * With the defaults nothing is visible until color is set.
 */
class OverlayPaint {
    var color: Int = OverlayColor.TRANSPARENT
    var style = Style.FILL
    var strokeWidth = 0f
    /** A gradient that fills instead of [color] while set. */
    var shader: java.awt.Paint? = null

    enum class Style { FILL, STROKE }
}
