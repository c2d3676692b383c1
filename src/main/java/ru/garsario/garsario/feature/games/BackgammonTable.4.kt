package ru.garsario.garsario.feature.games

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.min

private val InlayGold = Color(0xFFECC27C)
private val WalnutInk = Color(0xFF382018)

@Composable
private fun BackgammonPoint(
    point: Int,
    count: Int,
    top: Boolean,
    alternate: Boolean,
    source: Boolean,
    available: Boolean,
    destination: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The sign of count encodes the colour (positive draws light checkers, negative dark), and abs
    // gives how many; zero means an empty point.
    val checkerCount = abs(count)
    Box(
        modifier = modifier
            .aspectRatio(0.48f)
            .clickable(
                enabled = available || destination,
                indication = null,
                interactionSource = remember { MutableInteractionSource() },
                onClick = onClick,
            ),
    ) {
        Canvas(modifier = Modifier.matchParentSize()) {
            // Top points hang down from 12.5% of the height to a tip at 91%. Bottom points mirror
            // this, so both rows face the board's middle.
            val baseY = if (top) size.height * 0.125f else size.height * 0.875f
            val tipY = if (top) size.height * 0.91f else size.height * 0.09f
            val triangle = Path().apply {
                moveTo(size.width * 0.025f, baseY)
                lineTo(size.width * 0.5f, tipY)
                lineTo(size.width * 0.975f, baseY)
                close()
            }
            val shades = if (alternate) {
                listOf(Color(0xB7836652), Color(0xC0523A2C))
            } else {
                listOf(Color(0xC0553B33), Color(0xAD30241F))
            }
            drawPath(
                triangle,
                Brush.linearGradient(shades, start = Offset(0f, baseY), end = Offset(size.width, tipY)),
            )
            drawPath(triangle, Color(0x6C211911), style = Stroke(1.dp.toPx()))
            drawPath(triangle, Color(0x35D3AC83), style = Stroke(0.4.dp.toPx()))
            if (source || destination) {
                drawPath(triangle, InlayGold.copy(alpha = if (destination) 0.2f else 0.1f))
                drawPath(triangle, InlayGold, style = Stroke(1.2.dp.toPx()))
            }

            // Checkers are stacked from the base of the point towards its tip, at most five drawn.
            val radius = min(size.width * 0.43f, size.height * 0.074f)
            // Stacking runs downward on top points and upward on bottom points, always starting at
            // the base.
            val direction = if (top) 1f else -1f
            repeat(min(checkerCount, 5)) { index ->
                val center = Offset(size.width / 2f, baseY + direction * radius * (1.17f + 1.72f * index))
                val light = count > 0
                // Drop shadow
                drawCircle(
                    Color(0xA415100D),
                    radius = radius + 0.7.dp.toPx(),
                    center = center + Offset(0f, 1.6.dp.toPx()),
                )
                val bevel = if (light) {
                    listOf(Color(0xFFF8E8CE), Color(0xFF9F7954))
                } else {
                    listOf(Color(0xFFAF8872), Color(0xFF30201B))
                }
                drawCircle(
                    Brush.linearGradient(
                        bevel,
                        start = center - Offset(radius, radius),
                        end = center + Offset(radius, radius),
                    ),
                    radius = radius,
                    center = center,
                )
                val face = if (light) {
                    listOf(Color(0xFFFFFFF3), Color(0xFFECE0C4), Color(0xFFB89467))
                } else {
                    listOf(Color(0xFFAE8B71), Color(0xFF75533F), Color(0xFF34251F))
                }
                drawCircle(
                    Brush.radialGradient(
                        face,
                        center = center - Offset(radius * 0.26f, radius * 0.36f),
                        radius = radius * 1.43f,
                    ),
                    radius = radius * 0.89f,
                    center = center,
                )
                drawCircle(
                    if (light) Color(0xD3B28B64) else Color(0xB83C2B23),
                    radius = radius * 0.73f,
                    center = center,
                    style = Stroke(0.7.dp.toPx()),
                )
                drawCircle(
                    if (light) Color(0xABFFF8E3) else Color(0xA5C5A388),
                    radius = radius * 0.64f,
                    center = center,
                    style = Stroke(0.5.dp.toPx()),
                )
                // The ring marks the last drawn checker, which is the fifth when a point holds
                // more than five.
                if (index == min(checkerCount, 5) - 1 && available) {
                    drawCircle(InlayGold, radius = radius, center = center, style = Stroke(1.4.dp.toPx()))
                }
            }
            // An empty destination gets a dot where its first checker would stand.
            if (destination && checkerCount == 0) {
                val marker = Offset(size.width / 2f, baseY + direction * radius * 1.2f)
                drawCircle(WalnutInk.copy(alpha = 0.75f), radius = radius * 0.56f, center = marker)
                drawCircle(InlayGold, radius = radius * 0.3f, center = marker)
            }
        }
    }
}

@Composable
private fun BackgammonDie(
    value: Int,
    modifier: Modifier,
) {
    Box(
        modifier = modifier
            .semantics {
                // The pips are drawn on a Canvas, so the value is exposed to accessibility
                // services here.
                contentDescription = "Кость: $value"
            }
            .clip(RoundedCornerShape(9.dp))
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(Color(0xFFFFFDF0), Color(0xFFFFF8EB), Color(0xFFE7D39C)),
                ),
                shape = RoundedCornerShape(9.dp),
            )
            .border(2.dp, InlayGold, RoundedCornerShape(9.dp))
            .padding(8.dp),
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Draws one pip at a position given as fractions of the die face.
            fun pip(x: Float, y: Float) {
                drawCircle(
                    Color(0xFF171006),
                    radius = size.minDimension * 0.072f,
                    center = Offset(size.width * x, size.height * y),
                )
            }
            // For values 1 to 6: odd values add the centre pip, 2 and up the main diagonal, 4 and
            // up the other diagonal, and 6 the middle pair. For example, 5 is the centre plus four
            // corners.
            if (value % 2 == 1) pip(0.5f, 0.5f)
            if (value >= 2) {
                pip(0.27f, 0.27f)
                pip(0.73f, 0.73f)
            }
            if (value >= 4) {
                pip(0.73f, 0.27f)
                pip(0.27f, 0.73f)
            }
            if (value == 6) {
                pip(0.27f, 0.5f)
                pip(0.73f, 0.5f)
            }
        }
    }
}
