package ru.garsario.garsario.app.shell

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.Crossfade
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.DraggableState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import com.composables.icons.lucide.Cog
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.MessageCircle
import com.composables.icons.lucide.Newspaper
import com.composables.icons.lucide.Phone
import com.composables.icons.lucide.UsersRound
import com.composables.icons.lucide.Wind
import kotlinx.coroutines.flow.first
import ru.garsario.garsario.app.di.LocalShellViewModelStoreOwner
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.app.nav.ChannelRoute
import ru.garsario.garsario.app.nav.ChannelsRoute
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.app.nav.DesktopEmptyRoute
import ru.garsario.garsario.app.nav.DesktopSettingsRoute
import ru.garsario.garsario.app.nav.HomeRoute
import ru.garsario.garsario.app.nav.LocalNavController
import ru.garsario.garsario.app.nav.ShortcutsRoute
import ru.garsario.garsario.app.nav.openChat
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.core.platform.KeyValuePrefs
import ru.garsario.garsario.feature.announcements.ui.announcementsGraph
import ru.garsario.garsario.feature.contacts.ui.contactsGraph
import ru.garsario.garsario.feature.calls.log.CallsLogScreen
import ru.garsario.garsario.feature.calls.log.callsLogGraph
import ru.garsario.garsario.feature.calls.screen.callScreenGraph
import ru.garsario.garsario.feature.channels.ChannelScreen
import ru.garsario.garsario.feature.channels.ChannelsScreen
import ru.garsario.garsario.feature.chats.ui.chat.chatGraph
import ru.garsario.garsario.feature.chats.ui.list.ChatFilter
import ru.garsario.garsario.feature.chats.ui.list.ChatsListTab
import ru.garsario.garsario.feature.chats.ui.list.ChatsListUiState
import ru.garsario.garsario.feature.chats.ui.list.ChatsListViewModel
import ru.garsario.garsario.feature.chats.ui.list.DesktopFilterMenu
import ru.garsario.garsario.feature.chats.ui.list.FamilyTab
import ru.garsario.garsario.feature.chats.ui.list.chatsListGraph
import ru.garsario.garsario.feature.chats.ui.list.familyChatRoute
import ru.garsario.garsario.feature.chats.ui.media.voice.GlobalVoiceBar
import ru.garsario.garsario.feature.chats.ui.media.voice.VoicePlayer
import ru.garsario.garsario.feature.events.ui.eventsGraph
import ru.garsario.garsario.feature.families.ui.familiesGraph
import ru.garsario.garsario.feature.feed.ui.FeedTab
import ru.garsario.garsario.feature.feed.ui.feedGraph
import ru.garsario.garsario.feature.people.PeopleTab
import ru.garsario.garsario.feature.safety.ui.safetyGraph
import ru.garsario.garsario.feature.settings.ui.DesktopSettingsScreen
import ru.garsario.garsario.feature.settings.ui.SettingsTab
import ru.garsario.garsario.feature.settings.ui.ShortcutsScreen
import ru.garsario.garsario.feature.settings.ui.settingsGraph
import ru.garsario.garsario.feature.shell.HomeTab
import ru.garsario.garsario.feature.statuses.ui.StatusesTab
import ru.garsario.garsario.feature.statuses.ui.statusesGraph
import ru.garsario.garsario.feature.tree.formal.formalTreeGraph
import ru.garsario.garsario.feature.tree.ui.treeGraph
import ru.garsario.garsario.feature.voting.ui.votingGraph
import ru.garsario.garsario.ui.AppWallpaperRoot
import ru.garsario.garsario.ui.appGlass
import ru.garsario.garsario.ui.appGlassColors
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.LocalUiMotionEnabled
import ru.garsario.garsario.ui.motion.UiMotion
import ru.garsario.garsario.ui.platform.BackHandler
import ru.garsario.garsario.ui.platform.resourcePainter
import ru.garsario.garsario.ui.usableGlassBackdrop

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
    enterTransition = { rightPaneEnterFromStart(motion, this) },
    exitTransition = { rightPaneExitToStart(motion, this) },
    popEnterTransition = { rightPaneEnterFromEnd(motion, this) },
    popExitTransition = { rightPaneExitToEnd(motion, this) },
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

private const val KEY_LIST_WIDTH = "list_width"

// Точка входа шелла на десктопе: связывает ViewModel, общее состояние,
// навигацию правой панели и побочные эффекты, затем выводит содержимое шелла.
@Composable
fun DesktopShell(vm: DesktopShellViewModel = xionViewModel()) {
    // Хост раздачи контента.
    ContentShareHost()
    val selectedTab = vm.current.collectAsStateWithLifecycle()
    val chatsBadge = vm.chatsBadge.collectAsStateWithLifecycle()
    val settingsBadge = vm.settingsBadge.collectAsStateWithLifecycle()
    val chats: ChatsListViewModel = xionViewModel()
    val chatsState = chats.state.collectAsStateWithLifecycle()
    // Смена вкладки или начало выбора чатов закрывает панель фильтров.
    val filtersOpen = remember { mutableStateOf(false) }
    LaunchedEffect(selectedTab.value, chatsState.value.selecting) {
        filtersOpen.value = false
    }
    // Навигация правой панели.
    val right = rememberNavController()
    val saveable = rememberSaveableStateHolder()
    // remember: prefs открываются и ширина читается один раз, а не на каждой рекомпозиции.
    val prefs = remember { AppDirs.prefs("window") }
    val listWidth =
        remember {
            // 380 is used until a width has been saved.
            mutableFloatStateOf(prefs.getFloat(KEY_LIST_WIDTH, 380f))
        }
    // Правая панель открыта, когда в ней не пустой маршрут.
    val entry by right.currentBackStackEntryAsState()
    // A null entry, before the graph is set, counts as closed.
    val rightOpen = entry?.destination?.route?.let { r -> r != DesktopEmptyRoute::class.qualifiedName } ?: false
    // Чат, открытый в правой панели; null, если там не чат или маршрут не разобрался.
    val visibleChatId =
        runCatching {
            // A plain prefix test is used because the route string has the argument pattern after
            // the class name. runCatching turns a failed decode of a matching entry into a null
            // id.
            entry?.takeIf { entry -> entry.destination.route?.startsWith(ChatRoute::class.qualifiedName!!) == true }
                ?.toRoute<ChatRoute>()?.chatId
        }.getOrNull()
    // Один плеер голосовых из графа на весь шелл.
    val voice = remember { Xion.graph.voicePlayer() }
    // Запросы навигации из ViewModel применяем к правому NavController.
    LaunchedEffect(right) {
        // Keyed on the controller, so collection starts once and restarts only if a new controller
        // is created. The first back stack entry comes once the pane's NavHost has set its graph.
        right.currentBackStackEntryFlow.first()
        vm.requests.ownedRequests.collect(NavRequestCollector(right))
    }
    // Горячие клавиши шелла.
    LaunchedEffect(right) {
        DesktopShortcuts.events.collect(ShortcutCollector(this, right, vm))
    }
    // Входящие файлы при открытом чате адресуем ему (их берёт его вложение), иначе открываем
    // в окне отправки, только когда другой запрос не открыт; после этого инбокс очищается.
    val incoming by ShareInbox.incoming.collectAsStateWithLifecycle()
    val chatsReq by ContentShareRequests.request.collectAsStateWithLifecycle()
    LaunchedEffect(incoming, chatsReq?.id) {
        // Reads the live value rather than the captured one. Keying on the request id means that
        // once the open request clears, the effect runs again and pending files get delivered.
        if (incoming.isNotEmpty() && ContentShareRequests.request.value == null) {
            if (visibleChatId != null) {
                ShareInbox.assign(visibleChatId)
            } else {
                ContentShareRequests.openFiles(incoming)
                // The inbox is cleared only after handing the files over, so a rerun of this
                // effect does not open them a second time.
                ShareInbox.cancel()
            }
        }
    }

    // Назад закрывает экран правой панели, пока она открыта.
    BackHandler(enabled = rightOpen) { right.popBackStack() }
    // Captured here so screens inside the panel can scope ViewModels to the shell.
    val shellOwner = LocalViewModelStoreOwner.current
    CompositionLocalProvider(
        LocalNavController provides right,
        LocalShellViewModelStoreOwner provides shellOwner,
    ) {
        desktopShellBody(
            voice = voice,
            visibleChatId = visibleChatId,
            vm = vm,
            right = right,
            rightOpen = rightOpen,
            prefs = prefs,
            tab = selectedTab,
            chatState = chatsState,
            chatsBadge = chatsBadge,
            settingsBadge = settingsBadge,
            filtersOpen = filtersOpen,
            chats = chats,
            listWidth = listWidth,
            saveable = saveable,
        )
    }
}

// Lays out the section rail, the chats filter popup, the tab content and the right pane,
// choosing the pane widths from the available width.
@Composable
private fun BoxWithConstraintsScope.DesktopShellScreen(
    rightOpen: Boolean,
    prefs: KeyValuePrefs,
    vm: DesktopShellViewModel,
    tabState: State<HomeTab>,
    chatStateState: State<ChatsListUiState>,
    chatState: ChatState,
    right: NavHostController,
    chatsBadgeState: State<Int>,
    settingsBadgeState: State<Int>,
    filtersOpenState: MutableState<Boolean>,
    chats: ChatsListViewModel,
    listWidth: MutableFloatState,
    saveable: SaveableStateHolder,
) {
    val tab by tabState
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
                onSelect = { selected ->
                    onTabSelected(vm, narrow, rightOpen, right, tabState, chatStateState, filtersOpenState, chatState, selected)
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
                    FilterMenuContent(
                        chats = chats,
                        right = right,
                        chatStateDelegate = chatStateState,
                        filtersOpenDelegate = filtersOpenState,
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
                ) { selected -> SavedSection(saveable, right, selected) }
            }
        }
        if (!narrow) {
            // Each drag delta is added to the saved width and stored as it is; the clamp above
            // applies only when laying out.
            PaneDivider(onDrag = { delta -> onListResize(prefs, listWidth, delta) })
        }
        // The right pane takes whatever width is left. On narrow layouts it shows only while open;
        // closed, it stays composed at no width, so its NavHost keeps the graph navigation needs.
        Box((if (narrow && !rightOpen) Modifier.width(0.dp) else Modifier.weight(1f)).fillMaxHeight()) { RightPane(right) }
    }
}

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
    chatState: State<ChatsListUiState>,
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
    AppWallpaperRoot {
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
                DesktopShellScreen(
                    rightOpen = rightOpen,
                    prefs = prefs,
                    vm = vm,
                    tabState = tab,
                    chatStateState = chatState,
                    chatState = visibleChatId?.let(ChatState::ChatThread) ?: ChatState.Other,
                    right = right,
                    chatsBadgeState = chatsBadge,
                    settingsBadgeState = settingsBadge,
                    filtersOpenState = filtersOpen,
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

// Placeholder pane drawn in the main area when no chat has been picked yet.
@Composable
private fun EmptyPane() {
    val scheme = MaterialTheme.colorScheme
    // Derives the text colour from the same two colours given to appGlass below, plus whether a
    // glass backdrop is usable, so the text follows the surface it sits on.
    val glass = appGlassColors(scheme.surfaceContainerLow, scheme.onSurfaceVariant, usableGlassBackdrop() != null)
    // Zero corner radius keeps the pane square, since it fills the whole main area.
    Box(Modifier.fillMaxSize().appGlass(scheme.surfaceContainerLow, scheme.onSurfaceVariant, RoundedCornerShape(0.dp)), contentAlignment = Alignment.Center) {
        // The Box centres the column as one block; Top only stacks the items inside it.
        Column(Modifier.padding(32.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            val painter = resourcePainter("icons/xion.png")
            // Null content description marks the image as decorative for accessibility.
            Image(painter, null, Modifier.size(128.dp).clip(RoundedCornerShape(28.dp)))
            Spacer(Modifier.height(24.dp))
            Text("HEON для Windows", style = MaterialTheme.typography.headlineSmall, color = glass.foreground)
            Spacer(Modifier.height(8.dp))
            Text("Выберите чат слева, чтобы начать переписку.", style = MaterialTheme.typography.bodyLarge, color = glass.foreground, textAlign = TextAlign.Center)
        }
    }
}

// Titled panel with a divider and a centred caption below it.
@Composable
private fun Placeholder(title: String, text: String) {
    Column(Modifier.fillMaxSize()) {
        Text(
            title,
            Modifier.padding(20.dp),
            style = MaterialTheme.typography.titleLarge,
        )
        HorizontalDivider()
        Box(
            Modifier.fillMaxSize().padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Выбор вкладки: повторный тап по «Чатам» (вне режима выделения) открывает/закрывает меню
 * фильтров, любой другой выбор его закрывает. В narrow-режиме первый тап при открытой правой
 * части только сворачивает её до стартового экрана; «Настройки» из открытого чата — тоже.
 */
private fun onTabSelected(
    vm: DesktopShellViewModel,
    narrow: Boolean,
    rightOpen: Boolean,
    right: NavHostController,
    tabDelegate: State<HomeTab>,
    chatStateDelegate: State<ChatsListUiState>,
    filtersOpenDelegate: MutableState<Boolean>,
    chatState: ChatState,
    t: HomeTab,
) {
    val nestedReturn = t == HomeTab.Settings && chatState is ChatState.ChatThread
    val closeOnFirstNarrowTap = narrow && rightOpen
    // The toggle must be computed before vm.select(t), because selectedTab still returns the
    // previous tab here. A tap on Chats while Chats is already shown flips the menu, unless
    // selection mode is on or the tap only closes the pane. Any other tap closes it.
    setFiltersOpen(
        filtersOpenDelegate,
        if (t == HomeTab.Chats && selectedTab(tabDelegate) == HomeTab.Chats &&
            !chatListState(chatStateDelegate).selecting && !closeOnFirstNarrowTap
        ) !filtersOpen(filtersOpenDelegate) else false,
    )
    if (closeOnFirstNarrowTap || nestedReturn) {
        // On narrow layouts an open right pane covers the list, so the first rail tap only closes
        // it and the tab stays the same. Tapping Settings from a chat thread also just closes the
        // pane.
        vm.closePane(right)
    } else {
        vm.select(t)
        // Only Chats keeps its pane on narrow layouts; any other tab closes it.
        if (narrow && t != HomeTab.Chats) {
            vm.closePane(right)
        }
    }
}

/**
 * Среднее меню = фильтр СПИСКА (папки / непрочитанное) и закреплённые семьи.
 * Выбор фильтра закрывает меню, выбор семьи открывает её чат в правой части.
 */
@Composable
private fun FilterMenuContent(
    chats: ChatsListViewModel,
    right: NavHostController,
    chatStateDelegate: State<ChatsListUiState>,
    filtersOpenDelegate: MutableState<Boolean>,
) {
    DesktopFilterMenu(
        chatListState(chatStateDelegate).filter,
        chatListState(chatStateDelegate).unreadChats,
        { filter: ChatFilter ->
            chats.setFilter(filter)
            setFiltersOpen(filtersOpenDelegate,  false)
        },
        { setFiltersOpen(filtersOpenDelegate,  false) },
        chatListState(chatStateDelegate).families,
        { family: FamilyTab -> right.openChat(familyChatRoute(family)) },
    )
}

/**
 * Saved state is keyed by the HomeTab name, so renaming an enum entry drops that tab's saved
 * state.
 */
@Composable
private fun SavedSection(saveable: SaveableStateHolder, right: NavHostController, shown: HomeTab) {
    // Состояние каждой вкладки сохраняется под её именем.
    saveable.SaveableStateProvider(shown.name) { SectionList(shown, right) }
}

/** Resizer списка: тянешь — список шире/уже, ширина живёт в prefs. */
private fun onListResize(prefs: KeyValuePrefs, listWidthDelegate: MutableFloatState, dx: Float) {
    // Width is clamped to 300..900; for example, 880 plus a drag of 50 stores 900, not 930.
    setListWidth(listWidthDelegate,  (listWidth(listWidthDelegate) + dx).coerceIn(300f, 900f))
    // This saves the clamped value read back from state, so prefs never hold an out-of-range
    // width.
    prefs.edit().putFloat("list_width", listWidth(listWidthDelegate)).apply()
}

// Registers the routes shown in the right-hand pane of the desktop shell.
private fun rightPaneGraph(nav: NavHostController, navHost: NavGraphBuilder) {
    // Every route a right-pane controller can navigate to must be registered here, or that
    // navigation fails at runtime.
    navHost.composable<DesktopEmptyRoute> { EmptyPane() }
    // HomeRoute is the same home pane under its other name.
    navHost.composable<HomeRoute> { EmptyPane() }
    navHost.composable<DesktopSettingsRoute> {
        // Shortcuts is pushed onto the same stack, so popping from it returns to desktop settings
        // rather than leaving settings.
        DesktopSettingsScreen(onBack = { nav.popBackStack() }, onShortcuts = { nav.navigate(ShortcutsRoute) })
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
    navHost.contactsGraph(nav)
    navHost.votingGraph(nav)
    navHost.familiesGraph(nav)
    navHost.treeGraph(nav)
    navHost.formalTreeGraph(nav)
    navHost.settingsGraph(nav)
    navHost.safetyGraph(nav)
    navHost.callScreenGraph(nav)
    navHost.callsLogGraph(nav)
}

@Composable
private fun SectionRail(tab: HomeTab, chatsBadge: Int, settingsBadge: Int, onSelect: (HomeTab) -> Unit) {
    NavigationRail(modifier = Modifier.fillMaxHeight(), containerColor = MaterialTheme.colorScheme.surfaceContainer) {
        Spacer(Modifier.height(8.dp))
        /** Все разделы слева; настройки — отдельно внизу. */
        val tabs = listOf(HomeTab.Chats, HomeTab.Calls, HomeTab.Feed, HomeTab.Statuses, HomeTab.Contacts)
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
    val label: String = t.title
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
        HomeTab.Feed -> Lucide.Newspaper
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

// Чтение и запись состояний, переданных в функции шелла.
private fun chatListState(state: State<ChatsListUiState>): ChatsListUiState = state.value

private fun selectedTab(state: State<HomeTab>): HomeTab = state.value

private fun filtersOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setFiltersOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun listWidth(state: MutableFloatState): Float = state.floatValue

private fun setListWidth(state: MutableFloatState, value: Float) {
    state.floatValue = value
}
