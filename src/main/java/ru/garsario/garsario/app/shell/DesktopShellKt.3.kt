package ru.garsario.garsario.app.shell

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.app.nav.openChat
import ru.garsario.garsario.core.platform.KeyValuePrefs
import ru.garsario.garsario.feature.chats.ui.list.ChatsListViewModel
import ru.garsario.garsario.feature.chats.ui.media.voice.GlobalVoiceBar
import ru.garsario.garsario.feature.chats.ui.media.voice.VoicePlayer
import ru.garsario.garsario.feature.shell.HomeTab
import ru.garsario.garsario.ui.AppWallpaperRoot093

/**
 * Desktop shell body on the wallpaper root: the split list/detail area fills the space
 * above the global voice bar.
 */
@Composable
private fun desktopShellBody(
    vm: DesktopShellViewModel,
    right: NavHostController,
    chats: ChatsListViewModel,
    tab: State<HomeTab>,
    chatState: State<*>,
    chatsBadge: State<Int>,
    settingsBadge: State<Int>,
    filtersOpen: MutableState<Boolean>,
    listWidth: MutableFloatState,
    saveable: SaveableStateHolder,
    rightOpen: Boolean,
    prefs: KeyValuePrefs,
    visibleChatId: String?,
    voice: VoicePlayer,
) {
    AppWallpaperRoot093 {
        val containerModifier = Modifier.fillMaxSize()
        Column(
            modifier = containerModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) gives this box only the height left after the voice bar is measured, so
            // the bar keeps its own height at the bottom and the split content is laid out in the
            // remaining space.
            BoxWithConstraints(
                modifier = Modifier.weight(1f).fillMaxSize(),
            ) {
                desktopShellSplitContent(
                    rightOpen = rightOpen,
                    prefs = prefs,
                    vm = vm,
                    tab = tab,
                    chatState = chatState,
                    right = right,
                    chatsBadge = chatsBadge,
                    settingsBadge = settingsBadge,
                    filtersOpen = filtersOpen,
                    chats = chats,
                    listWidth = listWidth,
                    saveable = saveable,
                )
            }
            // Opening a chat from the voice bar switches to the Chats tab first.
            GlobalVoiceBar(
                voice,
                visibleChatId,
                remember(vm, right) {
                    { route: ChatRoute ->
                        vm.select(HomeTab.Chats)
                        right.openChat(route)
                    }
                },
            )
        }
    }
}

// Right-pane transitions are skipped when motion is off or a live surface is involved.
private fun rightPaneEnterFromStart(
    tabMotion: Boolean,
    navHost: AnimatedContentTransitionScope<NavBackStackEntry>,
): EnterTransition = if (tabMotion &&
    !liveSurface(navHost.initialState.destination.route, navHost.targetState.destination.route)
) {
    // The slide distance is a fourteenth of the container width, so a 1400 px pane slides in by
    // 100 px; fade and slide share 240 ms so they finish together.
    fadeIn(tween(240)) + navHost.slideIntoContainer(
        AnimatedContentTransitionScope.SlideDirection.Start,
        tween(240),
    ) { it / 14 }
} else {
    EnterTransition.None
}

private fun rightPaneExitToStart(
    tabMotion: Boolean,
    navHost: AnimatedContentTransitionScope<NavBackStackEntry>,
): ExitTransition = if (tabMotion &&
    !liveSurface(navHost.initialState.destination.route, navHost.targetState.destination.route)
) {
    // The exit only fades and never slides, and at 160 ms it ends before the 240 ms enter, so the
    // outgoing screen is gone before the incoming one settles.
    fadeOut(tween(160))
} else {
    ExitTransition.None
}

private fun rightPaneEnterFromEnd(
    tabMotion: Boolean,
    navHost: AnimatedContentTransitionScope<NavBackStackEntry>,
): EnterTransition = if (tabMotion &&
    !liveSurface(navHost.initialState.destination.route, navHost.targetState.destination.route)
) {
    // This mirrors the start-side enter with the same 1/14 offset and 240 ms timing, sliding in
    // from the end edge instead.
    fadeIn(tween(240)) + navHost.slideIntoContainer(
        AnimatedContentTransitionScope.SlideDirection.End,
        tween(240),
    ) { it / 14 }
} else {
    EnterTransition.None
}

private fun rightPaneExitToEnd(
    tabMotion: Boolean,
    navHost: AnimatedContentTransitionScope<NavBackStackEntry>,
): ExitTransition = if (tabMotion &&
    !liveSurface(navHost.initialState.destination.route, navHost.targetState.destination.route)
) {
    // This is the same 160 ms fade-only exit as the start-side variant; only the paired enter
    // direction differs.
    fadeOut(tween(160))
} else {
    ExitTransition.None
}
