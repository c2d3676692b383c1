/*
 * Shows a focusable popup menu with an optional reactions strip above a scrolling action list,
 * each on a bordered glass panel. contextAnchorModifier reports an element's window bounds,
 * rounded to whole pixels, and a null once the element leaves or its key changes; this is the
 * IntRect form that FloatingContextMenu takes as anchor. The menu sizes itself from the window
 * container in pixels, stays inside it through ContextMenuPosition, and fills its action column
 * with caller content such as ContextMenuItem rows.
 */
package ru.garsario.garsario.ui.motion

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import ru.garsario.garsario.ui.appGlassColors
import ru.garsario.garsario.ui.glassAllowed
import kotlin.math.roundToInt

/**
 * Each edge is rounded on its own, e.g. Rect(10.4, 20.6, 110.5, 40.2) becomes IntRect(10, 21, 111,
 * 40).
 */
internal fun Rect.contextAnchor(): IntRect =
    IntRect(left.roundToInt(), top.roundToInt(), right.roundToInt(), bottom.roundToInt())

/**
 * Bounds flow only while the returned modifier is attached to an element; the DisposableEffect
 * alone sends nothing but the closing null.
 */
@Composable
internal fun contextAnchorModifier(key: Any, onAnchor: (IntRect?) -> Unit): Modifier {
    // The latest callback is read through state, so a new lambda doesn't restart the effect keyed
    // on key.
    val currentOnAnchor by rememberUpdatedState(onAnchor)
    // Clear the anchor when the key changes or the element leaves composition.
    DisposableEffect(key) {
        // The current callback is read at disposal time, so the null goes to whichever onAnchor
        // was passed last, not to the one present when the key was set.
        onDispose { currentOnAnchor(null) }
    }
    // This reports window-space bounds again after every layout pass that moves the element.
    return Modifier.onGloballyPositioned { coordinates ->
        currentOnAnchor(coordinates.boundsInWindow().contextAnchor())
    }
}

/**
 * While expanded stays true the popup remains composed; outside taps and back presses only call
 * onDismissRequest, so the menu closes only when the caller sets expanded to false there.
 */
@Composable
fun FloatingContextMenu(
    expanded: Boolean = true,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset.Zero,
    anchor: IntRect? = null,
    title: String = "Действия",
    reactions: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // When collapsed, nothing is composed and any shown popup is removed.
    if (!expanded) return
    // density converts between the window's pixel sizes and the dp limits below.
    val density = LocalDensity.current
    // containerSize is in pixels. For a 1080px-wide window at density 2.75, the width margin is
    // 44px, leaving 1036px or about 376.7dp, so the 320dp cap below wins.
    val windowSize = LocalWindowInfo.current.containerSize
    // Leave a 16dp margin inside the window, but never less than 1px.
    val availableWidth = with(density) {
        (windowSize.width - 16.dp.roundToPx()).coerceAtLeast(1).toDp()
    }
    // For example, a 2000px-tall window at density 2.0 gives (2000 - 32)px, which is 984dp.
    val availableHeight = with(density) {
        (windowSize.height - 16.dp.roundToPx()).coerceAtLeast(1).toDp()
    }
    // The provider is rebuilt only when the anchor, density or offset changes. The dp values are
    // converted to pixels here.
    val positionProvider = remember(
        anchor,
        density,
        offset,
    ) {
        // A null anchor makes ContextMenuPosition fall back to the anchor bounds Popup supplies,
        // which are those of the layout this menu is called from.
        ContextMenuPosition(
            anchor,
            with(density) { 8.dp.roundToPx() },
            with(density) { 6.dp.roundToPx() },
            IntOffset(
                x = with(density) { offset.x.roundToPx() },
                y = with(density) { offset.y.roundToPx() },
            ),
        )
    }
    val scheme = MaterialTheme.colorScheme
    // The glassAllowed flag is passed through to appGlassColors, whose foreground and backing
    // colours are used for all content and panels below.
    val colors = appGlassColors(
        scheme.surfaceContainer,
        scheme.onSurface,
        glassAllowed(),
    )
    // Only the actions panel uses this 22dp shape; the reactions row has its own 28dp rounding.
    val shape = RoundedCornerShape(22.dp)
    // A focusable popup receives back presses, which, like outside taps, go to onDismissRequest.
    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = onDismissRequest,
        properties = PopupProperties(
            focusable = true,
        ),
    ) {
        // Content inside the menu defaults to the glass foreground colour.
        CompositionLocalProvider(LocalContentColor provides colors.foreground) {
            // The caller's modifier comes first, so the width, height cap and pane title are
            // applied after it.
            Column(
                modifier = modifier
                    .width(minOf(320.dp, availableWidth))
                    .heightIn(max = availableHeight)
                    .semantics {
                        // paneTitle marks the popup as a named pane for accessibility services,
                        // announced with title.
                        paneTitle = title
                    },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Without reactions, no row or spacer is composed, and the actions column may use
                // the full available height.
                if (reactions != null) {
                    // Reactions are capped at 40% of the available height, so the actions keep the
                    // rest minus the 6dp spacer.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = availableHeight * 0.4f)
                            .testTag("context-reactions103")
                            .semantics {
                                contentDescription = "Быстрые реакции"
                            }
                            .clip(RoundedCornerShape(28.dp))
                            .background(colors.backing)
                            .border(
                                1.dp,
                                scheme.outlineVariant
                                    .copy(alpha = 0.45f),
                                RoundedCornerShape(28.dp),
                            )
                            .padding(4.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        reactions()
                    }
                    // The 6dp gap sits outside both panels and counts against availableHeight.
                    Spacer(Modifier.height(6.dp))
                }
                // weight with fill = false lets the actions column shrink to whatever height the
                // reactions row and spacer leave under availableHeight, without stretching when
                // short. The vertical scroll keeps clipped actions reachable.
                Column(
                    modifier = Modifier
                        .weight(
                            weight = 1f,
                            fill = false,
                        )
                        .fillMaxWidth()
                        .testTag("context-actions103")
                        .clip(shape)
                        .background(colors.backing, shape)
                        .border(
                            1.dp,
                            scheme.outlineVariant
                                .copy(alpha = 0.45f),
                            shape,
                        )
                        .verticalScroll(rememberScrollState())
                        .padding(vertical = 8.dp),
                    content = content,
                )
            }
        }
    }
}

/** One action row of [FloatingContextMenu]: an optional icon and a label. */
@Composable
fun ContextMenuItem(
    text: String,
    leadingIcon: ImageVector? = null,
    onClick: () -> Unit,
) {
    // The icon lambda is created only for a non-null leadingIcon, and its null content description
    // leaves the label text as the row's spoken name.
    DropdownMenuItem(
        text = { Text(text) },
        onClick = onClick,
        leadingIcon = leadingIcon?.let { icon -> { Icon(icon, null) } },
    )
}
