/*
 * Shows a chat title in one line by shrinking its font in half-point steps until the text fits the
 * available width, stopping at a floor set by minimumChatTitleSize. The chosen size is cached per
 * title, width, style and font scale, so measuring reruns only when one of these changes.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.sp

/**
 * The floor is three quarters of the base size but never below 13: base 16 gives 13 (12 is
 * raised), and base 22 gives 16.5.
 */
fun minimumChatTitleSize(base: Float): Float = maxOf(13f, base * 0.75f)

@Composable
fun AdaptiveChatTitle(title: String) {
    val baseStyle = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val widthPx = with(density) { maxWidth.roundToPx() }.coerceAtLeast(1)
        // Font scale is a cache key so a change in the system text size triggers a new
        // measurement.
        val fontScale = density.fontScale
        // Shrink the font in half-point steps until one line fits or the minimum size is reached.
        val fontSize = remember(title, widthPx, baseStyle, fontScale) {
            val base = baseStyle.fontSize.value
            val minimum = minimumChatTitleSize(base)
            var candidate = base
            while (candidate > minimum) {
                val text = measurer.measure(
                    text = title,
                    style = baseStyle.copy(fontSize = candidate.sp),
                    maxLines = 1,
                    constraints = Constraints(maxWidth = widthPx),
                )
                if (!text.hasVisualOverflow) break
                // With base 16 and minimum 13, the sizes tried are 16, 15.5 and so on down to
                // 13.5. The next step lands on 13, which ends the loop without measuring, so 13 is
                // used even if the text still overflows.
                candidate = (candidate - 0.5f).coerceAtLeast(minimum)
            }
            candidate.sp
        }
        // The text may still overflow at the minimum size, so it gets a second line and then an
        // ellipsis.
        Text(
            text = title,
            style = baseStyle.copy(fontSize = fontSize),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = title },
        )
    }
}
