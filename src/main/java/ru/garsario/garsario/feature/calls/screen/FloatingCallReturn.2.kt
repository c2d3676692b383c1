package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import ru.garsario.garsario.ui.motion.IconButton

// One petal button of the wheel: it scales up while highlighted and reports pointer hover.
@Composable
private fun WheelPetal(
    icon: ImageVector,
    label: String,
    point: Offset,
    heart: Offset,
    size: Dp,
    highlighted: Boolean,
    enabled: Boolean,
    danger: Boolean,
    onHover: (Boolean) -> Unit,
    onClick: () -> Unit
) {
    val density = LocalDensity.current
    // Half the petal size in pixels, handed to petalOffset with point; 48.dp at density 2 gives
    // 96px, so half is 48px.
    val half = with(density) { size.toPx() } / 2f
    val tone = if (danger) Color(0xFFD33845) else Color(0xFF126D49)
    // Vector from this petal's point to heart, e.g. point (100, 40) and heart (100, 100) give (0,
    // 60); petalDrawBehind receives it.
    val toward = heart - point
    // The 1.05 scale needs both highlighted and enabled, so a disabled petal never grows.
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .offset { petalOffset(point, half, this) }
            .size(size)
            .scale(if (highlighted && enabled) 1.05f else 1f)
            .onPointerEvent(PointerEventType.Enter) { petalEnter(onHover, this, it) }
            .onPointerEvent(PointerEventType.Exit) { petalExit(onHover, this, it) }
            .drawBehind { petalDrawBehind(tone, enabled, toward, this) }
    ) {
        petalContent(icon, label, enabled)
    }
}
