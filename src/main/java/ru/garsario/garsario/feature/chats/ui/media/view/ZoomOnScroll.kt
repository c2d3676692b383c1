/*
 * Turns scroll-wheel events into zoom by updating shared scale and offset states, so the content
 * point under the cursor stays fixed.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

import kotlin.math.pow

internal suspend fun AwaitPointerEventScope.zoomOnScroll(
    scale: MutableFloatState,
    offset: MutableState<Offset>,
) {
    while (true) {
        // The Initial pass sees the scroll before descendants do, and consuming every change at
        // the end keeps them from handling it too.
        val e = awaitPointerEvent(PointerEventPass.Initial)
        if (e.type != PointerEventType.Scroll) continue
        val change = e.changes.firstOrNull() ?: continue
        val dy = change.scrollDelta.y.coerceIn(-3f, 3f)
        if (dy == 0f) continue

        // Each scroll unit scales by 1.2, so dy of -1 from 2.0 gives 2.4; the result stays within
        // 1 to 4.
        val newScale = (scale.floatValue * 1.2f.pow(-dy)).coerceIn(1f, 4f)
        val cursor = change.position
        val center = Offset(size.width / 2f, size.height / 2f)
        // Keep the content point under the cursor in place while zooming
        val proposed = (cursor - center) - ((cursor - center) - offset.value) *
                (newScale / scale.floatValue)

        scale.floatValue = newScale
        // At or below 1.01 the offset snaps to zero and the scale to exactly 1; otherwise
        // clampOffset bounds the pan.
        offset.value = if (newScale <= 1.01f) Offset.Zero
            else clampOffset(proposed, newScale, size.width.toFloat(), size.height.toFloat())
        if (newScale <= 1.01f) scale.floatValue = 1f
        e.changes.forEach { it.consume() }
    }
}
