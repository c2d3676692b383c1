/*
 * Builds two pieces of the desktop shell: navigation rail items and the splitter between panes.
 * RailItem wraps each tab's rail content in a tooltip that shows to the right of it, and both use
 * the same label. The icon extension picks one vector per tab. PaneDivider turns horizontal
 * pointer drags into callbacks, passing raw pixel deltas and the current density to
 * paneDividerDrag.
 */
package ru.garsario.garsario.app.shell

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import java.awt.Cursor
import ru.garsario.garsario.feature.shell.HomeTab
import ru.garsario.garsario.ui.icons.XionIcons

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RailItem(t: HomeTab, current: HomeTab, badge: Int, onSelect: (HomeTab) -> Unit) {
    // Вкладка Contacts подписывается как «Люди»; подсказка показывает ту же подпись.
    val label = if (t == HomeTab.Contacts) "Люди" else t.title
    // Each RailItem call remembers its own tooltip state, so each item shows and hides its tooltip
    // independently.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Right),
        tooltip = {
            railItemTooltip(label = label, scope = this)
        },
        state = rememberTooltipState(),
    ) {
        railItemContent(
            t = t,
            current = current,
            onSelect = onSelect,
            badge = badge,
            label = label,
        )
    }
}

/**
 * The when has no else branch, so a new HomeTab constant will not compile until it gets an icon
 * here.
 */
private val HomeTab.icon: ImageVector
    get() = when (this) {
        HomeTab.Chats -> XionIcons.chatBubbleOutline
        HomeTab.Feed -> XionIcons.dynamicFeed
        HomeTab.Statuses -> XionIcons.playCircleOutline
        HomeTab.Calls -> XionIcons.call
        HomeTab.Contacts -> XionIcons.contactsOutlined
        HomeTab.Settings -> XionIcons.settingsOutlined
    }

/**
 * Вертикальный разделитель между панелями: 5-dp зона захвата с курсором «↔» и тонкой линией
 * посередине.
 */
@Composable
private fun PaneDivider(onDrag: (deltaDp: Float) -> Unit) {
    // Density is read here, during composition, because the drag lambda runs later during pointer
    // handling, where composition locals cannot be read.
    val density = LocalDensity.current
    Box(
        modifier = Modifier
            .width(5.dp)
            .fillMaxHeight()
            .pointerHoverIcon(PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR)))
            .draggable(
                orientation = Orientation.Horizontal,
                state = rememberDraggableState { px ->
                    paneDividerDrag(onDrag = onDrag, density = density, px = px)
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The line is centred in the 5 dp box, so the area that reacts to the pointer is wider
        // than the line drawn.
        VerticalDivider()
    }
}
