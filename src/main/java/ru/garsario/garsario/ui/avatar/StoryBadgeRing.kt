/*
 * Draws a story ring around avatars. avatarStoryBadge resolves a user id and registers demand with
 * the shared store only while the avatar is shown, on screen and the window is focused. It reads
 * the store's draw snapshot to choose a tone: None draws nothing and AllSeen a neutral ring. Any
 * other tone draws an active ring, which, when Unseen and motion is on, rotates a highlight and
 * three sparks by a frame-driven phase. Visibility is measured in onGloballyPositioned, so demand
 * can only begin after the first layout.
 */
package ru.garsario.garsario.ui.avatar

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin
import ru.garsario.garsario.ui.motion.LocalUiMotionEnabled

/** Whether the host currently shows its avatars; when false the story ring is neither requested nor drawn. */
val LocalAvatarStoryVisible: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

/** Draws a story ring around the avatar of [userId] and requests its badge state while it is on screen. */
fun Modifier.avatarStoryBadge(
    userId: String?,
    nonUserReason: AvatarNonUserReason = AvatarNonUserReason.UnknownIdentity,
    visible: Boolean = true,
    square: Boolean = false,
    cornerRadius: Dp? = null,
): Modifier = composed {
    // When no user id can be resolved, the modifier is returned unchanged, with no ring and no
    // demand.
    val id = avatarUserId(userId, nonUserReason) ?: return@composed this
    val controller = AvatarStoryBadges.store
    // Subscribing to the store's state makes this modifier recompose on every emission, which
    // refreshes the tone computed below.
    controller.state.collectAsState()
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    val avatarVisible = visible && LocalAvatarStoryVisible.current
    // Keyed on id, so a new user starts as hidden until the next layout reports otherwise.
    var partiallyVisible by remember(id) { mutableStateOf(false) }
    // Badge state is requested only while the avatar is shown, at least partly inside the root and
    // the window has focus.
    val activeDemand = avatarVisible && partiallyVisible && windowFocused

    // Keyed on activeDemand, so losing visibility or focus closes the lifetime and regaining it
    // opens a new one.
    DisposableEffect(controller, id, activeDemand) {
        // The handle from demand ends the request when closed. Closing it on dispose means every
        // key change swaps the old request for at most one new one.
        val lifetime = if (activeDemand) controller.demand(id) else null
        onDispose { lifetime?.close() }
    }

    // This tone is computed at composition only to decide whether the ring animates, and only
    // Unseen does.
    val tone = storyBadgeTone(
        controller.drawSnapshot.value.users[id],
        System.currentTimeMillis(),
    )
    // With no active demand there is no animation, so off-screen or unfocused avatars run no frame
    // loop.
    val motionEnabled = if (activeDemand) LocalUiMotionEnabled.current else false
    val animated = motionEnabled && tone == StoryBadgeTone.Unseen
    // The phase is read only in the draw step, so each frame's update redraws without recomposing.
    val phase = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(animated) {
        // The phase restarts at 0 on every change, and origin is taken from the first frame. For
        // example, 1.2 s later the phase is 0.5, a half turn.
        phase.floatValue = 0f
        if (animated) {
            var origin = 0L
            while (true) {
                withFrameNanos { now ->
                    if (origin == 0L) origin = now
                    // One full turn every 2.4 seconds.
                    phase.floatValue = ((now - origin) % 2_400_000_000L) / 2.4e9f
                }
            }
        }
    }

    // Layout runs before drawing, so the first frame always has partiallyVisible false and no
    // demand.
    onGloballyPositioned { coordinates ->
        val root = coordinates.findRootCoordinates().size
        val bounds = coordinates.boundsInRoot()
        // True if any part of non-empty bounds overlaps the root. Zero-size or fully off-root
        // bounds count as hidden.
        partiallyVisible =
            coordinates.isAttached &&
                bounds.width > 0f && bounds.height > 0f &&
                bounds.right > 0f && bounds.bottom > 0f &&
                bounds.left < root.width && bounds.top < root.height
    }.drawWithContent {
        drawContent()
        // Re-read the latest snapshot at draw time.
        if (!avatarVisible) return@drawWithContent
        val selectedBadge = controller.drawSnapshot.value.users[id]
        // The tone is recomputed with the current time, so it may differ from the tone computed
        // during composition.
        val currentTone = storyBadgeTone(selectedBadge, System.currentTimeMillis())
        if (currentTone == StoryBadgeTone.None) return@drawWithContent
        // Keep the stroke fully inside the avatar's bounds.
        val stroke = 2.dp.toPx().coerceAtMost(size.minDimension / 8f)
        val inset = stroke / 2f
        // Half the stroke lies on each side of the path, so the path is inset by half the stroke
        // and shrunk by a whole stroke.
        val pathSize = Size(size.width - stroke, size.height - stroke)
        val sweep = phase.floatValue
        val activeColor = Color(0xFF32C878)
        val neutralColor = Color(0xFF969CA3)
        // AllSeen wins first, then any non-animated active ring is solid. Only animated rings get
        // a moving highlight, with different gradients for square and round shapes.
        val brush = when {
            currentTone == StoryBadgeTone.AllSeen ->
                Brush.linearGradient(listOf(neutralColor, neutralColor))
            !animated ->
                Brush.linearGradient(listOf(activeColor, activeColor))
            // The diagonal gradient slides across: at sweep 0 it spans x from -width to 0, at 0.5
            // from 0 to width, so the highlight crosses the box once per cycle.
            square ->
                Brush.linearGradient(
                    colors = listOf(activeColor, Color(0xFFB7FFCC), activeColor),
                    start = Offset(size.width * (2f * sweep - 1f), 0f),
                    end = Offset(size.width * 2f * sweep, size.height),
                )
            else ->
                Brush.sweepGradient(listOf(activeColor, Color(0xFFB7FFCC), activeColor, activeColor), center)
        }
        // Square rings are never rotated; their motion comes only from the sliding gradient above.
        if (square) {
            // Without an explicit radius, the corners are 18% of the smaller side.
            val radius = cornerRadius?.toPx() ?: size.minDimension * 0.18f
            drawRoundRect(
                brush = brush,
                topLeft = Offset(inset, inset),
                size = pathSize,
                cornerRadius = CornerRadius(radius),
                style = Stroke(width = stroke),
            )
        } else if (animated) {
            // Rotating the sweep gradient moves its highlight around the circle once per phase
            // cycle.
            withTransform({ rotate(sweep * 360f) }) {
                drawCircle(brush, radius = size.minDimension / 2f - inset, style = Stroke(width = stroke))
            }
        } else {
            drawCircle(brush, radius = size.minDimension / 2f - inset, style = Stroke(width = stroke))
        }
        // Sparks are drawn on both round and square rings whenever the ring animates.
        if (animated) {
            // The three sparks are spaced 120° apart and turn with the phase.
            repeat(3) { index ->
                val angle = (sweep * 2.0 * Math.PI + index * 2.0 * Math.PI / 3.0).toFloat()
                // Three sparks orbit just inside the ring.
                val orbit = size.minDimension / 2f - stroke * 1.7f
                val point = center + Offset(
                    cos(angle) * orbit,
                    sin(angle) * orbit,
                )
                // The arm length swings between 0.35 and 0.95 of the stroke, twice per turn.
                val armLength = stroke * (0.65f + 0.3f * sin(angle * 2f))
                // Each spark is a plus sign made of a horizontal and a vertical line, each half
                // the stroke wide.
                drawLine(
                    Color.White.copy(alpha = 0.85f),
                    start = point - Offset(armLength, 0f),
                    end = point + Offset(armLength, 0f),
                    strokeWidth = stroke / 2f,
                )
                drawLine(
                    Color.White.copy(alpha = 0.85f),
                    start = point - Offset(0f, armLength),
                    end = point + Offset(0f, armLength),
                    strokeWidth = stroke / 2f,
                )
            }
        }
    }
}
