package ru.garsario.garsario.app.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute

import ru.garsario.garsario.app.di.LocalShellViewModelStoreOwner
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.app.nav.DesktopEmptyRoute
import ru.garsario.garsario.app.nav.LocalNavController
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.feature.chats.ui.list.ChatsListViewModel
import ru.garsario.garsario.feature.shell.HomeTab
import ru.garsario.garsario.ui.platform.BackHandler

private const val KEY_LIST_WIDTH = "list_width"

// Точка входа шелла на десктопе: связывает ViewModel, общее состояние,
// навигацию правой панели и побочные эффекты, затем выводит содержимое шелла.
@Composable
fun DesktopShell(vm: DesktopShellViewModel = xionViewModel()) {
    // Хост раздачи контента.
    ContentShareHost()
    val selectedTab by vm.current.collectAsStateWithLifecycle()
    val chatsBadge by vm.chatsBadge.collectAsStateWithLifecycle()
    val settingsBadge by vm.settingsBadge.collectAsStateWithLifecycle()
    val chats: ChatsListViewModel = xionViewModel()
    val chatsState by chats.state.collectAsStateWithLifecycle()
    // Смена вкладки или начало выбора чатов закрывает панель фильтров.
    var filtersOpen by remember { mutableStateOf(false) }
    LaunchedEffect(selectedTab, chatsState.selecting) {
        filtersOpen = false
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
        // is created.
        vm.requests.ownedRequests.collect { request ->
            when (request) {
                is NavRequest.OpenChat -> {
                    right.navigate(ChatRoute(request.chatId)) {
                        // Opening the chat already on top reuses that entry instead of stacking a
                        // duplicate.
                        launchSingleTop = true
                    }
                }
                is NavRequest.Navigate -> {
                    // navigate throws on a route the graph does not know. Catching it keeps this
                    // collector, and so all later requests, alive.
                    right.runCatching {
                        navigate(request.route) { launchSingleTop = true }
                    }
                }
            }
        }
    }
    // Горячие клавиши шелла.
    LaunchedEffect(right) {
        DesktopShortcuts.events.collect { ev ->
            if (ev.tab == HomeTab.Chats) {
                right.navigate(ChatRoute(ev.chatId)) { launchSingleTop = true }
            } else {
                vm.requests.request(NavRequest.Navigate(HomeTab.route(ev.tab, ev.chatId)))
            }
        }
    }
    // Входящие файлы открываем в окне отправки, только когда другой запрос не открыт;
    // после этого инбокс очищается.
    val incoming by ShareInbox.incoming.collectAsStateWithLifecycle()
    val chatsReq by ContentShareRequests.request.collectAsStateWithLifecycle()
    LaunchedEffect(incoming, chatsReq?.id) {
        // Reads the live value rather than the captured one. Keying on the request id means that
        // once the open request clears, the effect runs again and pending files get delivered.
        if (incoming.isNotEmpty() && ContentShareRequests.request.value == null) {
            ContentShareRequests.openFiles(incoming)
            // The inbox is cleared only after handing the files over, so a rerun of this effect
            // does not open them a second time.
            ShareInbox.cancel()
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
        desktopShellContent(
            voice = voice,
            visibleChatId = visibleChatId,
            vm = vm,
            right = right,
            rightOpen = rightOpen,
            prefs = prefs,
            selectedTab = selectedTab,
            chatsState = chatsState,
            chatsBadge = chatsBadge,
            settingsBadge = settingsBadge,
            filtersOpen = filtersOpen,
            onFiltersOpenChange = { filtersOpen = it },
            chats = chats,
            listWidth = listWidth,
            saveable = saveable,
        )
    }
}
