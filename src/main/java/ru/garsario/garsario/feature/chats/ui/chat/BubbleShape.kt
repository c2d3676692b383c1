package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

/** A chat bubble that draws its own *shaped, filled* speech tail (not a stroked
 *  notch) into a single outline.
 *
 *  [mine] picks the side the tail is anchored to, regardless of the layout
 *  direction; [tail] reserves [tailWidth] for the tail. Bubbles with
 *  [tail]=false are drawn without a tail.
 */
internal data class BubbleShape(
    val mine: Boolean,
    val tail: Boolean,
    val radius: Dp = BUBBLE_RADIUS,
    val tailWidth: Dp = TAIL_WIDTH,
) : Shape {
    /**
     * layoutDirection is never passed on, so the tail side follows only mine, even in
     * right-to-left layouts.
     */
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val r = with(density) { radius.toPx() }
        val tw = with(density) { tailWidth.toPx() }
        // Radius and tail width are converted to pixels on every call, so the outline tracks the
        // current density.
        return Outline.Generic(bubblePath(size.width, size.height, r, tw, density.density, mine, tail))
    }
}
