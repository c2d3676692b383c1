package ru.garsario.garsario.feature.calls.screen

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * A ring that breathes around [content] while [active] (the peer is still being called): it grows
 * by [spread] of the content's size and fades over [periodMs].
 */
@Composable
fun PendingHalo(active: Boolean, modifier: Modifier, spread: Float, periodMs: Int, content: @Composable () -> Unit) {
    val pulse = if (active) {
        val transition = rememberInfiniteTransition(label = "pending-halo")
        val value by transition.animateFloat(0f, 1f, infiniteRepeatable(tween(periodMs, easing = LinearEasing), RepeatMode.Restart), label = "pending-halo")
        value
    } else {
        null
    }
    Box(
        modifier.drawBehind {
            pulse ?: return@drawBehind
            val radius = size.minDimension / 2 * (1f + spread * pulse)
            drawCircle(CallColors.halo.copy(alpha = 0.6f * (1f - pulse)), radius, style = Stroke(3.dp.toPx()))
        },
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** The round "switch camera" button on the own video preview. */
@Composable
fun SwitchCameraButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    IconButton(
        onClick = onClick,
        modifier = modifier.padding(4.dp).size(36.dp),
        colors = IconButtonDefaults.iconButtonColors(containerColor = CallColors.headerButton, contentColor = Color.White),
    ) { Icon(Icons.Filled.Cameraswitch, "Сменить камеру", Modifier.size(20.dp)) }
}

/**
 * Paints [color] over the corners outside a rounded rectangle of [radius] px, so video drawn in a
 * heavyweight surface still looks rounded.
 */
fun Modifier.roundCornersOverVideo(radius: Float, color: Color): Modifier = drawWithContent {
    drawContent()
    val r = CornerRadius(radius, radius)
    drawRoundRect(color, cornerRadius = r, style = Stroke(radius))
}
