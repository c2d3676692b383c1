package ru.garsario.garsario.feature.calls.screen

/**
 * Перетаскивание углового ползунка [handle] на [dx]/[dy] меняет размер окна с сохранением
 * пропорций; противоположный угол остаётся на месте, ширина ограничена [minimumWidth]..[maximumWidth]
 * и границами [left], [top], [right], [bottom].
 */
internal fun resizePip(
    rect: PipRect, handle: PipHandle, dx: Float, dy: Float,
    left: Float, top: Float, right: Float, bottom: Float,
    minimumWidth: Float, maximumWidth: Float,
): PipRect {
    val ratio = rect.height / rect.width
    val anchorX = if (handle == PipHandle.BottomLeft) rect.x + rect.width else rect.x
    val anchorY = if (handle == PipHandle.BottomLeft) rect.y else rect.y + rect.height
    val available = if (handle == PipHandle.BottomLeft) minOf(anchorX - left, (bottom - anchorY) / ratio)
    else minOf(right - anchorX, (anchorY - top) / ratio)
    // At least 1 so the width stays positive when the anchor sits on a boundary.
    val maximum = minOf(maximumWidth, available).coerceAtLeast(1f)
    // Averages both drag axes as a width change: BottomLeft with dx=-20, dy=10, ratio=0.5 gives
    // (20+20)/2=20.
    val delta = if (handle == PipHandle.BottomLeft) (-dx + dy / ratio) / 2f else (dx - dy / ratio) / 2f
    // minOf keeps the lower bound within maximum when available space is below minimumWidth.
    val width = (rect.width + delta).coerceIn(minOf(minimumWidth, maximum), maximum)
    val height = width * ratio
    return if (handle == PipHandle.BottomLeft)
        PipRect(anchorX - width, anchorY, width, height)
    else
        PipRect(anchorX, anchorY - height, width, height)
}
