package ru.garsario.garsario.app.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.DraggableState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Cog
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.MessageCircle
import com.composables.icons.lucide.Phone
import com.composables.icons.lucide.UsersRound
import com.composables.icons.lucide.Wind
import org.jetbrains.compose.resources.stringResource
import ru.garsario.garsario.feature.shell.HomeTab
import ru.garsario.garsario.ui.motion.Icon

@Composable
private fun SectionRail(tab: HomeTab, chatsBadge: Int, settingsBadge: Int, onSelect: (HomeTab) -> Unit) {
    NavigationRail(modifier = Modifier.fillMaxHeight(), containerColor = MaterialTheme.colorScheme.surfaceContainer) {
        Spacer(Modifier.height(8.dp))
        /** Все разделы слева; настройки — отдельно внизу. */
        val tabs = listOf(HomeTab.Chats, HomeTab.Calls, HomeTab.Statuses, HomeTab.Contacts)
        tabs.forEach { t: HomeTab ->
            val b: Int = if (t == HomeTab.Chats) chatsBadge else 0
            RailItem(t, tab, b, onSelect)
        }
        // This spacer takes all the leftover rail height, which pushes Settings to the bottom.
        Spacer(Modifier.weight(1f))
        // Settings sits outside the tabs list, so it takes its own settingsBadge count.
        RailItem(HomeTab.Settings, tab, settingsBadge, onSelect)
        Spacer(Modifier.height(8.dp))
    }
}
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RailItem(t: HomeTab, current: HomeTab, badge: Int, onSelect: (HomeTab) -> Unit) {
    val selected: Boolean = t == current
    val label: String = stringResource(t.labelRes)
    /** Подсказка с названием раздела. */
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text(label) } },
        state = rememberTooltipState(),
    ) {
        NavigationRailItem(
            selected = selected,
            onClick = remember(onSelect, t) { { onSelect(t) } },
            icon = {
                BadgedBox(
                    /** Индикатор не показываем, если счётчик нулевой. */
                    badge = {
                        if (badge > 0) {
                            // Counts above 99 are capped for display: 150 shows "99+" and 7 shows
                            // "7". Zero or negative counts draw no badge.
                            Badge { Text(if (badge > 99) "99+" else "$badge") }
                        }
                    },
                ) {
                    // The icon's description reuses the tooltip label, so both show the same
                    // section name.
                    Icon(t.icon, contentDescription = label)
                }
            },
            colors = NavigationRailItemDefaults.colors(
                indicatorColor = MaterialTheme.colorScheme.primaryContainer,
                selectedIconColor = MaterialTheme.colorScheme.onPrimaryContainer,
            ),
        )
    }
}
/** Иконки разделов. */
private val HomeTab.icon: ImageVector
    get() = when (this) {
        // The when has no else branch, so any new HomeTab value needs an icon here before it will
        // compile.
        HomeTab.Chats -> Lucide.MessageCircle
        HomeTab.Calls -> Lucide.Phone
        HomeTab.Statuses -> Lucide.Wind
        HomeTab.Contacts -> Lucide.UsersRound
        HomeTab.Settings -> Lucide.Cog
    }
@Composable
private fun PaneDivider(onDrag: (Float) -> Unit) {
    // Density is a remember key below, so the drag state is rebuilt when density changes.
    val density = LocalDensity.current
    // Смещение в пикселях переводится в dp перед передачей наружу.
    val dragState = remember(onDrag, density) {
        // Each drag delta arrives in pixels and is passed on as a dp value. At density 2, a 26px
        // move calls onDrag(13f).
        DraggableState { px -> with(density) { onDrag(px.toDp().value) } }
    }
    Box(
        /** Расширенная зона мыши 13dp при визуальной линии 1dp по центру. */
        modifier = Modifier.width(13.dp).fillMaxHeight().pointerHoverIcon(PointerIcon.Hand)
            .draggable(state = dragState, orientation = Orientation.Horizontal),
        contentAlignment = Alignment.Center,
    ) {
        /** Визуальная полоса-разделитель. */
        Box(modifier = Modifier.width(1.dp).fillMaxHeight().background(MaterialTheme.colorScheme.outlineVariant))
    }
}
