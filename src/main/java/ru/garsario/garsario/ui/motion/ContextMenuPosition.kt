/*
 * Places a popup next to a reference rectangle, which is either an explicit selected rect or the
 * anchor bounds Compose supplies. Horizontally it starts from the leading edge for the layout
 * direction. Vertically it tries below the rect with a gap, then above it, and otherwise overlaps
 * it from the top. Both axes are then clamped into the window by bounded, whose margin shrinks
 * when the popup nearly fills the window.
 */
package ru.garsario.garsario.ui.motion

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

internal class ContextMenuPosition(
    private val selected: IntRect? = null,
    private val margin: Int = 8,
    private val gap: Int = 6,
    private val offset: IntOffset = IntOffset.Zero,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // When given, selected replaces the anchor as the reference rect.
        val bounds = selected ?: anchorBounds
        val preferredX = if (layoutDirection == LayoutDirection.Ltr) {
            bounds.left + offset.x
        } else {
            // In RTL the popup's right edge aligns with the anchor's right edge, and offset.x is
            // mirrored.
            bounds.right - popupContentSize.width - offset.x
        }
        // With bounds.bottom 200, gap 6 and offset.y 0, below is 206; a 300px popup in a 1,000px
        // window with margin 8 ends at 506, within 992, so it goes below.
        val below = bounds.bottom + gap + offset.y
        val above = bounds.top - popupContentSize.height - gap + offset.y
        // Prefer placing below the anchor, then above it, otherwise align with its top.
        val preferredY = when {
            below + popupContentSize.height <= windowSize.height - margin -> below
            // If neither side fits, the popup overlaps the rect from its top, and bounded then
            // pulls it back inside the window.
            above >= margin -> above
            else -> bounds.top + offset.y
        }
        return IntOffset(
            x = preferredX.bounded(popupContentSize.width, windowSize.width),
            y = preferredY.bounded(popupContentSize.height, windowSize.height),
        )
    }

    // Keeps the popup inside the window, shrinking the margin when space is tight.
    private fun Int.bounded(size: Int, total: Int): Int {
        // Example: margin 8, window 100, popup 90 gives edge 5, so the position is forced to 5. A
        // popup larger than the window gives edge 0 and is pinned to 0.
        val edge = minOf(margin, (total - size).coerceAtLeast(0) / 2)
        return coerceIn(minimumValue = edge, maximumValue = (total - size - edge).coerceAtLeast(edge))
    }
}
