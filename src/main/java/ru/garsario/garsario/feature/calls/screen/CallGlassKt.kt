/*
 * Paints the call pane's glass behind its content. The tint, sheen and rim brushes and the corner
 * radius are built once in the drawWithCache block, and onDrawBehind then layers them with the
 * same 32dp corners.
 */
@file:JvmName("CallGlassKt")

package ru.garsario.garsario.feature.calls.screen

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Epoxy glass over any call backdrop: a [CallGlass] tint plus a hairline
 * rim and a vertical sheen — pure drawing, no blur.
 */
internal fun Modifier.callGlass(overVideo: Boolean): Modifier =
    this.drawWithCache {
        val tint = CallGlass.tint(overVideo)
        val sheen = Brush.verticalGradient(
            listOf(CallGlass.highlight, Color.Transparent, Color.Black.copy(alpha = 0.08f)),
        )
        val rim = Brush.verticalGradient(
            listOf(CallGlass.rim, Color.White.copy(alpha = 0.035f)),
        )
        val radius = 32.dp.toPx()
        val corner = CornerRadius(radius, radius)
        // Draw order matters: the sheen is laid over the opaque-ish tint, and the rim is stroked
        // last so the hairline stays visible above both fills.
        onDrawBehind {
            drawRoundRect(color = tint, cornerRadius = corner)
            drawRoundRect(brush = sheen, cornerRadius = corner)
            drawRoundRect(
                brush = rim,
                cornerRadius = corner,
                style = Stroke(width = 1.dp.toPx()),
            )
        }
    }
