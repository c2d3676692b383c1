package ru.garsario.garsario.feature.chats.ui.media.common

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Horizontally centres the popup over the window and places it [marginPx] above the anchor,
 * never going past the window's left or top edge.
 */
internal class AboveAnchorCentered(
    private val marginPx: Int,
) : PopupPositionProvider {
    /**
     * Example: window 1080 wide and popup 400 wide gives x = 340. Anchor top 200, popup 300 tall
     * and margin 16 gives y = -116, which is clamped to 0.
     */
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset =
        IntOffset(
            x = ((windowSize.width - popupContentSize.width) / 2).coerceAtLeast(0),
            y = (anchorBounds.top - popupContentSize.height - marginPx).coerceAtLeast(0),
        )
}
