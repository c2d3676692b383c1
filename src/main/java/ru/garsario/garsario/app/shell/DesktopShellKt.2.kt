package ru.garsario.garsario.app.shell

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.navigation.NavHostController
import ru.garsario.garsario.core.platform.KeyValuePrefs
import ru.garsario.garsario.feature.chats.ui.list.ChatsListViewModel
import ru.garsario.garsario.feature.shell.HomeTab
import ru.garsario.garsario.ui.motion.LocalUiMotionEnabled
import ru.garsario.garsario.ui.motion.UiMotion

// Lays out the section rail, the chats filter popup, the tab content and the right pane,
// choosing the pane widths from the available width.
@Composable
private fun BoxWithConstraintsScope.DesktopShellScreen(
    rightOpen: Boolean,
    prefs: KeyValuePrefs,
    vm: DesktopShellViewModel,
    tabState: State<HomeTab>,
    chatStateState: State<ChatState>,
    right: NavHostController,
    chatsBadgeState: State<Int>,
    settingsBadgeState: State<Int>,
    filtersOpenState: MutableState<Boolean>,
    chats: ChatsListViewModel,
    listWidth: MutableFloatState,
    saveable: SaveableStateHolder,
) {
    val tab by tabState
    val chatState by chatStateState
    val chatsBadge by chatsBadgeState
    val settingsBadge by settingsBadgeState
    var filtersOpen by filtersOpenState

    val total = maxWidth
    val narrow = total < 760.dp
    Row(
        Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box {
            SectionRail(
                tab = tab,
                chatsBadge = chatsBadge,
                settingsBadge = settingsBadge,
                onTabSelected = { selected ->
                    val nestedReturn = selected == HomeTab.Settings && chatState is ChatState.ChatThread
                    val closeOnFirstNarrowTap = narrow && rightOpen
                    if (closeOnFirstNarrowTap || nestedReturn) {
                        // On narrow layouts an open right pane covers the list, so the first rail
                        // tap only closes it and the tab stays the same. Tapping Settings from a
                        // chat thread also just closes the pane.
                        vm.closePane(right)
                    } else {
                        vm.switchTab(selected)
                        // Only Chats keeps its pane on narrow layouts; any other tab closes it.
                        if (narrow && selected != HomeTab.Chats) {
                            vm.closePane(right)
                        }
                    }
                    filtersOpen = false
                },
            )
            // The filter popup shows only on the Chats tab, and any rail tap closes it.
            if (filtersOpen && tab == HomeTab.Chats) {
                val railRightGap = 60.dp
                val popupTopGap = 8.dp
                val density = LocalDensity.current
                // The popup offset is in pixels, so the dp gaps are converted with the current
                // density.
                val offset = with(density) {
                    IntOffset(
                        railRightGap.roundToPx(),
                        popupTopGap.roundToPx(),
                    )
                }
                Popup(
                    alignment = Alignment.TopStart,
                    offset = offset,
                    onDismissRequest = { filtersOpen = false },
                    properties = PopupProperties(focusable = true),
                ) {
                    chatsPopupContent(
                        chats = chats,
                        right = right,
                        chatState = chatStateState,
                        filtersOpen = filtersOpenState,
                    )
                }
            }
        }
        VerticalDivider()

        // Narrow layouts show either the list or the right pane, never both.
        if (!(narrow && rightOpen)) {
            // Narrow layouts use the full width minus 80dp. Wide layouts clamp the saved width to
            // between 300dp and half the total: with 1000dp total, a saved 700 gives 500dp and a
            // saved 200 gives 300dp. Since wide means at least 760dp, half is at least 380dp, so
            // the bounds never cross.
            val width = if (narrow) total - 80.dp else listWidth.floatValue.dp.coerceIn(300.dp, total * 0.50f)
            Box(Modifier.width(width).fillMaxHeight()) {
                Crossfade(
                    targetState = tab,
                    animationSpec = tween(UiMotion.duration(LocalUiMotionEnabled.current, 160)),
                ) { selected -> tabContent(saveable, right, selected) }
            }
        }
        if (!narrow) {
            // Each drag delta is added to the saved width and stored as it is; the clamp above
            // applies only when laying out.
            PaneDivider(onDrag = { delta ->
                listWidth.floatValue = listWidth.floatValue + delta
                prefs.putFloat(LIST_WIDTH_KEY, listWidth.floatValue)
            })
        }
        // The right pane takes whatever width is left. On narrow layouts it shows only while open.
        if (!(narrow && !rightOpen)) {
            Box(Modifier.weight(1f).fillMaxHeight()) { RightPane(right) }
        }
    }
}
