/*
 * Lays out a call wheel pinned to the left or right edge. callWheelGeometry sizes a heart and five
 * petals spaced 45 degrees apart so that everything fits on screen. screenshotPetals searches
 * beside the fourth petal for two more free slots. When the screen is too small, the geometry is
 * compact and has no petals, so screenshotPetals returns nothing.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.ui.geometry.Offset
import kotlin.math.min
import kotlin.math.sin

data class CallWheelGeometry(
    val center: Offset,
    val diameter: Float,
    val petals: List<Offset>,
    val compact: Boolean,
)

internal fun screenshotPetals(
    geometry: CallWheelGeometry,
    width: Float,
    height: Float,
    gap: Float = 4f,
): List<Offset> {
    val screenshot = geometry.petals.getOrNull(3) ?: return emptyList()
    val spacing = geometry.diameter + gap
    val direction = if (geometry.center.x < width / 2f) 1 else -1
    val occupied = geometry.petals + geometry.center
    /**
     * Fifteen slots in three columns stepping toward the screen centre and five rows, tried
     * nearest to the fourth petal first.
     */
    val candidates = (1..3)
        .flatMap { column ->
            listOf(0, -1, 1, -2, 2).map { row ->
                screenshot + Offset(direction * column * spacing, row * spacing)
            }
        }
        .sortedBy { (it - screenshot).getDistanceSquared() }
    val radius = geometry.diameter / 2f
    val result = mutableListOf<Offset>()
    for (candidate in candidates) {
        // A slot is skipped unless its whole circle lies on screen.
        if (candidate.x < radius || candidate.x > width - radius ||
            candidate.y < radius || candidate.y > height - radius
        ) continue
        // Keep clear of the wheel and of petals already picked.
        if ((occupied + result).any { (it - candidate).getDistance() < spacing - 0.001f }) continue
        result += candidate
        if (result.size == 2) break
    }
    /**
     * The result has either two slots or none, never one.
     */
    return if (result.size == 2) result else emptyList()
}

internal fun callWheelGeometry(
    width: Float,
    height: Float,
    desiredY: Float,
    left: Boolean,
    diameter: Float = 64f,
    gap: Float = 4f,
    minimumDiameter: Float = 44f,
): CallWheelGeometry {
    require(width.isFinite() && height.isFinite() && width > 0f && height > 0f)
    require(diameter.isFinite() && diameter >= 44f && gap.isFinite() && gap >= 0f)
    require(minimumDiameter.isFinite() && minimumDiameter > 0f && minimumDiameter <= diameter)

    // Chord length per unit radius between petals placed 45 degrees apart.
    val diagonalProjection = 2f * sin(Math.PI / 8).toFloat()
    // Follows from 2r + size <= height with r = (size + gap) / p, which keeps the top and bottom
    // petals on screen; p is about 0.765, so with gap 4 and height 800 this gives about 218.
    val verticalBound = (height - 2f * gap / diagonalProjection) / (1f + 2f / diagonalProjection)
    // The heart touches the screen edge, so size + r <= width; a width of 400 gives about 171,
    // which keeps the default diameter of 64.
    val horizontalBound = (width - gap / diagonalProjection) / (1f + 1f / diagonalProjection)
    val fittingPetalSize = min(diameter, min(verticalBound, horizontalBound))
    val degraded = fittingPetalSize < minimumDiameter
    val size = if (degraded) minOf(minimumDiameter, width, height) else fittingPetalSize
    // At this radius adjacent petals sit exactly gap apart; with size 64 and gap 4 it is about
    // 88.9.
    val radius = (size + gap) / diagonalProjection
    val marginX = if (degraded) size / 2f else size / 2f + radius
    val centerY = (if (desiredY.isFinite()) desiredY else height / 2f)
        .coerceIn(
            marginX,
            (height - marginX).coerceAtLeast(marginX),
        )
    val centerX = if (left) size / 2f else width - size / 2f
    val center = Offset(centerX, centerY)
    return CallWheelGeometry(
        center = center,
        diameter = size,
        petals = if (degraded) {
            emptyList()
        } else {
        (0..4).map { index ->
            val angle = -Math.PI / 2 - index * Math.PI / 4
            Offset(
                x = center.x + (if (left) -1f else 1f) * kotlin.math.cos(angle).toFloat() * radius,
                y = center.y + kotlin.math.sin(angle).toFloat() * radius,
            )
        }
        },
        compact = degraded,
    )
}

internal fun callWheelPetalTip(point: Offset, heart: Offset, heartRadius: Float): Offset {
    val toAvatar = heart - point
    val distance = toAvatar.getDistance()
    // A point inside the rim is returned unchanged; otherwise the result is the rim point facing
    // it, so heart (0,0), radius 10 and point (30,40) give (6,8).
    return if (distance <= heartRadius) point else heart - (toAvatar / distance) * heartRadius
}
