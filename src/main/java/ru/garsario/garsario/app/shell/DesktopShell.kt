package ru.garsario.garsario.app.shell

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import ru.garsario.garsario.app.nav.DesktopEmptyRoute
import ru.garsario.garsario.feature.calls.log.CallsLogScreen
import ru.garsario.garsario.feature.chats.ui.list.ChatsListTab
import ru.garsario.garsario.feature.feed.ui.FeedTab
import ru.garsario.garsario.feature.people.PeopleTab
import ru.garsario.garsario.feature.settings.ui.SettingsTab
import ru.garsario.garsario.feature.shell.HomeTab
import ru.garsario.garsario.feature.statuses.ui.StatusesTab
import ru.garsario.garsario.ui.motion.LocalUiMotionEnabled

@Composable
private fun SectionList(tab: HomeTab, nav: NavHostController) {
  // Adding a HomeTab entry makes this when fail to compile until a branch is added, because a when
  // on an enum must cover every entry.
  when (tab) {
    HomeTab.Chats -> ChatsListTab(nav)
    HomeTab.Calls -> CallsLogScreen(nav)
    HomeTab.Feed -> FeedTab(nav)
    HomeTab.Settings -> SettingsTab(nav)
    HomeTab.Statuses -> StatusesTab(nav)
    // Contacts is the only section that is not handed the nav controller, so it cannot open routes
    // in the pane through it.
    HomeTab.Contacts -> PeopleTab()
  }
}

@Composable
private fun RightPane(nav: NavHostController) {
  // The pane's transitions depend on the UI motion setting; the graph comes
  // from rightPaneGraph.
  val motion = LocalUiMotionEnabled.current
  // The motion flag is captured by the transition lambdas, so a change takes effect after the pane
  // recomposes.
  NavHost(
    navController = nav,
    startDestination = DesktopEmptyRoute,
    enterTransition = { rightPaneEnter(motion, this) },
    exitTransition = { rightPaneExit(motion, this) },
    popEnterTransition = { rightPanePopEnter(motion, this) },
    popExitTransition = { rightPanePopExit(motion, this) },
  ) { rightPaneGraph(nav, this) }
}

/**
 * Whether any of the given routes is a live audio/video surface (a call, the status
 * viewer, the gallery, a video or the camera), matched by route name.
 */
private fun liveSurface(vararg routes: String?): Boolean =
  routes.any { route ->
    route != null &&
      listOf("Call", "StatusViewer", "Gallery", "Video", "Camera").any { route.contains(it) }
  }
