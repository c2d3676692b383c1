package ru.garsario.garsario.core.calls.effects.processing

/**
 * With the defaults nothing is visible until color is set.
 */
internal class OverlayPaint {
    var color: Int = OverlayColor.TRANSPARENT
    var style = Style.FILL
    var strokeWidth = 0f

    enum class Style { FILL, STROKE }
}
