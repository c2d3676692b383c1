/*
 * Defines the popup outline as one closed path, traced clockwise from the neck top. It runs across
 * and up into the panel top, around both right corners, along the bottom, up the panel's left edge
 * and down into the neck bottom. Every size is scaled by the density. The layout direction is
 * ignored, so the neck stays on the left in right-to-left layouts as well.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * Panel outline with a narrow neck on its left edge (between 20dp and 48dp from the top), joined to the
 * rounded panel by curved connectors.
 */
object FilterNeck : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // Neck is 24dp wide, so its straight top ends at x = 4dp. At density 2: neckW = 48px,
        // curve = 40px.
        val neckW = with(density) { 24.dp.toPx() }
        // The same length is used for the panel corners and for the horizontal reach of the neck
        // connectors.
        val curve = with(density) { 20.dp.toPx() }
        val path = Path().apply {
            // Multiplying by density.density gives 20dp in pixels.
            moveTo(0f, 20f * density.density)                             // neck top, on the left edge
            // Straight neck top from the left edge to x = neckW - curve, which is 4dp.
            lineTo(neckW - curve, 20f * density.density)
            cubicTo(                                                       // upper connector into the panel top
                neckW, 20f * density.density,
                neckW - curve, 0f,
                neckW + curve, 0f,
            )
            lineTo(size.width - curve, 0f)                                 // panel's own top-right corner
            // The top-right corner curves down over one curve length, and the other panel corners
            // are built the same way.
            quadraticBezierTo(size.width, 0f, size.width, curve)
            lineTo(size.width, size.height - curve)
            quadraticBezierTo(size.width, size.height, size.width - curve, size.height)
            // The bottom edge stops one curve length short of the panel's left edge at x = neckW.
            lineTo(neckW + curve, size.height)
            // The bottom-left corner rounds up onto the panel's left edge at x = neckW.
            quadraticBezierTo(neckW, size.height, neckW, size.height - curve)
            // 68dp is the 48dp neck bottom plus one 20dp curve; panels shorter than 68dp make this
            // segment run upward.
            lineTo(neckW, 68f * density.density)
            // The control points hold the curve level at 48dp where it meets the left edge, so the
            // neck bottom ends flat.
            cubicTo(                                                       // lower connector back to the neck bottom
                neckW, 48f * density.density,
                neckW - curve, 48f * density.density,
                0f, 48f * density.density,
            )
            // Closing adds the neck's left side, from 48dp back up to 20dp.
            close()
        }
        // A generic outline is used because the path has curves that a rectangle or rounded
        // outline cannot express.
        return Outline.Generic(path)
    }
}
