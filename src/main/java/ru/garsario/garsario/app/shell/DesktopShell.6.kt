package ru.garsario.garsario.app.shell

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import ru.garsario.garsario.app.nav.ChannelRoute
import ru.garsario.garsario.app.nav.ChannelsRoute
import ru.garsario.garsario.app.nav.DesktopEmptyRoute
import ru.garsario.garsario.app.nav.DesktopSettingsRoute
import ru.garsario.garsario.app.nav.ShortcutsRoute
import ru.garsario.garsario.feature.announcements.ui.announcementsGraph
import ru.garsario.garsario.feature.calls.log.callsLogGraph
import ru.garsario.garsario.feature.calls.screen.callScreenGraph
import ru.garsario.garsario.feature.channels.ChannelScreen
import ru.garsario.garsario.feature.channels.ChannelsScreen
import ru.garsario.garsario.feature.chats.ui.chat.chatGraph
import ru.garsario.garsario.feature.chats.ui.list.chatsListGraph
import ru.garsario.garsario.feature.events.ui.eventsGraph
import ru.garsario.garsario.feature.families.ui.familiesGraph
import ru.garsario.garsario.feature.feed.ui.feedGraph
import ru.garsario.garsario.feature.safety.ui.safetyGraph
import ru.garsario.garsario.feature.settings.ui.DesktopSettingsScreen
import ru.garsario.garsario.feature.settings.ui.ShortcutsScreen
import ru.garsario.garsario.feature.settings.ui.settingsGraph
import ru.garsario.garsario.feature.statuses.ui.statusesGraph
import ru.garsario.garsario.feature.tree.formal.formalTreeGraph
import ru.garsario.garsario.feature.tree.ui.treeGraph
import ru.garsario.garsario.feature.voting.ui.votingGraph

// Registers the routes shown in the right-hand pane of the desktop shell.
private fun rightPaneGraph(nav: NavHostController, navHost: NavGraphBuilder) {
    // Every route a right-pane controller can navigate to must be registered here, or that
    // navigation fails at runtime.
    navHost.composable<DesktopEmptyRoute> { EmptyPane() }
    navHost.composable<DesktopSettingsRoute> {
        // Shortcuts is pushed onto the same stack, so popping from it returns to desktop settings
        // rather than leaving settings.
        DesktopSettingsScreen(onBack = { nav.popBackStack() }, onOpenShortcuts = { nav.navigate(ShortcutsRoute) })
    }
    navHost.composable<ShortcutsRoute> {
        ShortcutsScreen(onBack = { nav.popBackStack() })
    }

    // Each feature graph gets this pane's controller, so its navigate and popBackStack calls
    // change only the right pane's back stack.
    navHost.chatsListGraph(nav)
    navHost.chatGraph(nav)
    navHost.feedGraph(nav)
    navHost.composable<ChannelsRoute> { ChannelsScreen(rightNav = nav) }
    navHost.composable<ChannelRoute> { entry ->
        val route = entry.toRoute<ChannelRoute>()
        ChannelScreen(channelId = route.channelId, rightNav = nav)
    }
    navHost.statusesGraph(nav)
    navHost.eventsGraph(nav)
    navHost.announcementsGraph(nav)
    navHost.votingGraph(nav)
    navHost.familiesGraph(nav)
    navHost.treeGraph(nav)
    navHost.formalTreeGraph(nav)
    navHost.settingsGraph(nav)
    navHost.safetyGraph(nav)
    navHost.callScreenGraph(nav)
    navHost.callsLogGraph(nav)
}
