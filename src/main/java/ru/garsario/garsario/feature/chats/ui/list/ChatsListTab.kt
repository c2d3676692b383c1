/*
 * Composes the chat list pane from ChatsListViewModel state. The top bar switches between search
 * and selection. The body follows Loading, Failed or Ready, and only Ready shows the archive row,
 * the chat rows, found people, the empty text and a global error. Every user action goes through
 * one remembered ChatsListActions bundle, which calls the view model or navigation.
 * LaunchedEffects collect snackbar messages and desktop shortcuts, and they close swiped rows when
 * scrolling starts. Menus, the global search sheet and the status dialogs are composed after the
 * main Box and are driven by local state.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import java.time.Instant
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.app.nav.AdminChatRoute
import ru.garsario.garsario.app.nav.ArchivedChatsRoute
import ru.garsario.garsario.app.nav.CallsLogRoute
import ru.garsario.garsario.app.nav.ChannelRoute
import ru.garsario.garsario.app.nav.ChannelsRoute
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.app.nav.NewChatRoute
import ru.garsario.garsario.app.nav.StatusViewerRoute
import ru.garsario.garsario.app.nav.openChat
import ru.garsario.garsario.app.shell.DesktopShortcuts
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.statuses.ui.StatusAvatarActionHost
import ru.garsario.garsario.feature.statuses.ui.StatusProfilePhotoDialog
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.DesktopPullToRefreshBox
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.TextButton

/**
 * The Chats section of the left pane: search, filter tabs, the archive row, the chat rows with
 * their swipes and menus, the people found by a search, the selection bar and the global search
 * sheet. Chats open in the right pane ([nav]).
 */
@Composable
fun ChatsListTab(nav: NavHostController) {
    val vm = xionViewModel<ChatsListViewModel>()
    val state by vm.state.collectAsStateWithLifecycle()
    val search by vm.globalSearch.state.collectAsStateWithLifecycle()
    // Remembered so the messages collected below always go to the same host across recompositions.
    val snackbar = remember { SnackbarHostState() }
    // Shared by all rows. Rows write context anchors and the More target into menus, and rows is
    // closed as a whole on scroll.
    val menus = rememberChatMenus()
    val rows = rememberSwipeRows()
    val listState = rememberLazyListState()
    val colors = rowColors()
    val online = rememberListPresence(listState, state.shown)
    // Relative times are computed against one instant, renewed with the list.
    val now = remember(state.shown) { Instant.now() }
    // An empty string stands for no open chat. It is passed to every row for comparison with its
    // own id.
    val openedChatId = openedChatId(nav).orEmpty()
    // Kept as a plain MutableState rather than a delegated var, because ShortcutCollector and the
    // actions lambdas need the state object itself.
    val globalSearch = remember { mutableStateOf(false) }
    // A non-null value shows the status-avatar host or the profile-photo dialog below, and setting
    // it back to null closes them.
    var statusAvatarFor by remember { mutableStateOf<ChatSummary?>(null) }
    var statusPhotoFor by remember { mutableStateOf<ChatSummary?>(null) }

    // Keyed on vm, so the collection restarts only when the view model instance changes.
    LaunchedEffect(vm) { vm.messages.collect(SnackbarCollector(snackbar)) }
    // Keyed on Unit, so the shortcut collection starts once and runs while the tab is in
    // composition.
    LaunchedEffect(Unit) { DesktopShortcuts.events.collect(ShortcutCollector(globalSearch)) }
    // The effect restarts each time scrolling starts or stops. Only the start closes the revealed
    // swipe buttons.
    LaunchedEffect(listState.isScrollInProgress) { if (listState.isScrollInProgress) rows.closeAll() }

    // Remembered on vm, nav and menus so that rows remembering handlers keyed on actions keep them
    // across recompositions.
    val actions = remember(vm, nav, menus) {
        ChatsListActions(
            onChannels = { nav.navigate(ChannelsRoute) },
            onUser = { userId -> vm.openDirect(userId, nav::openChat) },
            onOpenChat = { c ->
                if (c.id.startsWith(CHANNEL_ROW_PREFIX)) nav.navigate(ChannelRoute(c.id.removePrefix(CHANNEL_ROW_PREFIX)))
                else nav.openChat(chatRoute(c))
            },
            onToggleSelect = { c -> vm.toggleSelected(c.id) },
            onCallsLog = { nav.navigate(CallsLogRoute) },
            onSearchMessages = { globalSearch.value = true },
            onQuery = vm::setQuery,
            onFilter = vm::setFilter,
            onNewChat = { nav.navigate(NewChatRoute()) },
            onRefresh = vm::pullRefresh,
            onRetry = vm::retry,
            onClearSelection = vm::clearSelection,
            onPinSelected = vm::pinSelected,
            onMuteSelected = vm::muteSelected,
            onFavoriteSelected = vm::favoriteSelected,
            onReadSelected = vm::markReadSelected,
            onSwipe = { kind, c ->
                when (kind) {
                    // Reads myId from vm.state.value at call time, because the state captured when
                    // this remembered lambda was built may be stale.
                    SwipeKind.AudioCall, SwipeKind.VideoCall -> vm.rowCalls.explicitTap(kind, c, vm.state.value.myId)
                    // More opens the row's menu through menus.more. All other kinds go to the
                    // command layer.
                    SwipeKind.More -> menus.more = c
                    else -> vm.commands.swipe(kind, c)
                }
            },
            onOpenArchive = { nav.navigate(ArchivedChatsRoute) },
            onStatusAvatar = { c -> statusAvatarFor = c },
            onContextAnchor = { id, rect -> menus.anchors[id] = rect },
        )
    }

    // The snackbar host shares this Box with the column and is drawn over it at the bottom.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // takeIf makes onAdminChat null for non-admins, and SearchBar then leaves out the
            // admin button.
            if (state.selecting) SelectionBar(state, actions) else SearchBar(state.query, actions, onAdminChat = { nav.navigate(AdminChatRoute) }.takeIf { state.isAdmin })
            BrowserFilterTabs(state.filter, state.unreadChats, actions.onFilter)
            // The missed-calls button appears only for a positive count and opens the calls log.
            if (state.missedCalls > 0) {
                TextButton(onClick = actions.onCallsLog, modifier = Modifier.padding(horizontal = 8.dp)) {
                    Text("Пропущенные звонки: ${missedCallsLabel(state.missedCalls)}", color = colors.alert)
                }
            }
            // Loading and Failed replace the whole body. Only Ready has pull-to-refresh and the
            // list.
            when (state.body) {
                ChatsListBody.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                ChatsListBody.Failed -> Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("Не удалось загрузить чаты", textAlign = TextAlign.Center)
                    TextButton(onClick = actions.onRetry) { Text("Повторить") }
                }
                // refreshing drives the pull indicator while the list stays visible underneath.
                ChatsListBody.Ready -> DesktopPullToRefreshBox(state.refreshing, actions.onRefresh, Modifier.fillMaxSize()) {
                    LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(bottom = 24.dp)) {
                        // The archive row is the first item of the same lazy list, so it scrolls
                        // away with the chats.
                        if (state.showArchiveRow) {
                            item(key = "archive") {
                                ArchiveRow(state.archived.size, state.archivedUnread, colors.accent, colors.meta, onClick = actions.onOpenArchive)
                            }
                        }
                        // Rows are keyed by chat id: the presence tracker reads the visible keys.
                        items(state.shown, key = { it.id }) { chat ->
                            val channel = chat.id.startsWith(CHANNEL_ROW_PREFIX)
                            // Rows whose id starts with CHANNEL_ROW_PREFIX get channel actions
                            // routed to vm.channelAction. Other rows get the chat swipe set, with
                            // handlers remembered per actions and chat so they are rebuilt only
                            // when either changes.
                            val start = if (channel) channelSwipeButtons(channelStartActions(chat)) { vm.channelAction(it, chat) }
                            else swipeButtons(startSwipe(chat), remember(actions, chat) { SwipeStartHandler(actions, chat) })
                            // The end side mirrors the start side, except that the chat end set
                            // also receives state.myId.
                            val end = if (channel) channelSwipeButtons(channelEndActions(chat)) { vm.channelAction(it, chat) }
                            else swipeButtons(endSwipe(chat, state.myId), remember(actions, chat) { SwipeEndHandler(actions, chat) })
                            // Swipes are disabled while selecting. rows holds the open or closed
                            // state shared by every row.
                            SwipeRevealRow(key = chat.id, rows = rows, start = start, end = end, enabled = !state.selecting) {
                                ChatRowContent(actions, chat, state, rows, online, openedChatId, now, colors)
                            }
                        }
                        // Found people follow the chats under their own heading. Tapping one goes
                        // through onUser, which opens a direct chat via vm.openDirect.
                        if (state.foundUsers.isNotEmpty()) {
                            item(key = "people") { SectionTitle("Люди") }
                            // Each person's click handler is remembered per actions and user, so
                            // it survives recompositions.
                            items(state.foundUsers, key = { "user:" + it.id }) { user ->
                                ListItem(
                                    headlineContent = { Text(user.fullName.ifBlank { user.loginLabel }, maxLines = 1) },
                                    supportingContent = { Text(user.loginLabel, maxLines = 1) },
                                    leadingContent = { UserAvatar(user.avatarUrl, user.fullName, 40.dp, userId = user.id) },
                                    modifier = Modifier.clickable(onClick = remember(actions, user) { UserPickHandler(actions, user) }),
                                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                                )
                            }
                        }
                        // The empty text appears only when neither chats nor people matched. While
                        // a global search runs, it shows a searching text instead of the filter's
                        // empty text.
                        if (state.shown.isEmpty() && state.foundUsers.isEmpty()) {
                            item(key = "empty") {
                                Text(
                                    if (state.searchingGlobal) "Поиск…" else emptyFilterText(state.filter, state.query.isNotBlank()),
                                    Modifier.fillMaxWidth().padding(32.dp),
                                    color = colors.meta,
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }
                        // A global error is added after the other items and does not replace the
                        // list.
                        state.globalError?.let { error ->
                            item(key = "error") { Text(error, Modifier.padding(16.dp), color = colors.alert) }
                        }
                    }
                }
            }
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }

    // current looks the id up in the personal chats first and then in the shown list, so a menu
    // acts on the live row. It gives null when the chat is in neither.
    ChatMenusHost(
        menus = menus,
        current = { id -> state.personal.firstOrNull { it.id == id } ?: state.shown.firstOrNull { it.id == id } },
        favorites = state.favorites,
        commands = vm.commands,
        onInfo = { c -> nav.navigate(chatInfoRoute(c)) },
        onSelect = actions.onToggleSelect,
    )

    // The sheet is composed only while globalSearch is true. close clears the flag and also
    // empties the list query through setQuery.
    if (globalSearch.value) {
        val close = { globalSearch.value = false; vm.setQuery("") }
        // Picking a chat or a message records it as a recent search, closes the sheet and then
        // navigates. Picking a person closes the sheet and opens a direct chat.
        GlobalSearchSheet(
            state = search,
            list = state,
            onDismiss = close,
            onQuery = vm::setQuery,
            onCategory = { vm.globalSearch.input(search.query, it) },
            onRecent = { vm.globalSearch.input(it.query, it.category) },
            onClearRecent = vm.globalSearch::clearRecent,
            onRetry = vm.globalSearch::retry,
            onMore = vm.globalSearch::more,
            onChat = { c ->
                vm.globalSearch.remember(chatDisplayTitle(c), c.avatarUrl)
                close()
                actions.onOpenChat(c)
            },
            onPerson = { id -> close(); actions.onUser(id) },
            onMessage = { hit ->
                vm.globalSearch.remember(hit.chatTitle.orEmpty(), hit.chatAvatarUrl)
                close()
                nav.openChat(
                    ChatRoute(
                        chatId = hit.chatId, title = hit.chatTitle.orEmpty(), peerId = hit.peerId, type = hit.chatType,
                        systemKey = hit.systemKey, avatarUrl = hit.chatAvatarUrl, highlightMessageId = hit.id,
                        highlightAtMs = hit.createdAt.toEpochMilli(), isSelf = hit.isSelf,
                    ),
                )
            },
        )
    }

    // Nothing is drawn unless the chat has a non-blank peerId. Every callback clears
    // statusAvatarFor first. The profile-photo path hands the chat to statusPhotoFor so the dialog
    // below takes over, and onNoStatus falls back to opening the chat.
    statusAvatarFor?.let { c ->
        c.peerId?.takeIf(String::isNotBlank)?.let { peerId ->
            StatusAvatarActionHost(
                authorId = peerId,
                onDismiss = { statusAvatarFor = null },
                onOpenViewer = { statusAvatarFor = null; nav.navigate(StatusViewerRoute) { launchSingleTop = true } },
                onProfilePhoto = { statusAvatarFor = null; statusPhotoFor = c },
                onNoStatus = { statusAvatarFor = null; actions.onOpenChat(c) },
            )
        }
    }
    // Stays shown until its own dismiss clears statusPhotoFor, whatever the status host is doing.
    statusPhotoFor?.let { c ->
        StatusProfilePhotoDialog(avatarUrl = c.avatarUrl, name = chatDisplayTitle(c), onDismiss = { statusPhotoFor = null })
    }
}

/**
 * Top bar when not selecting. The field sends every keystroke to onQuery, and the clear icon
 * appears only for a non-empty query and sends an empty one. The admin button appears only when a
 * callback is given.
 */
@Composable
private fun SearchBar(query: String, actions: ChatsListActions, onAdminChat: (() -> Unit)?) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = query,
            onValueChange = actions.onQuery,
            modifier = Modifier.weight(1f),
            placeholder = { Text("Поиск чатов и людей") },
            leadingIcon = { Icon(XionIcons.search, null) },
            trailingIcon = {
                if (query.isNotEmpty()) IconButton(onClick = { actions.onQuery("") }) { Icon(XionIcons.close, "Очистить") }
            },
            singleLine = true,
        )
        IconButton(onClick = actions.onSearchMessages) { Icon(XionIcons.forumOutlined, "Поиск по сообщениям") }
        IconButton(onClick = actions.onChannels) { Icon(XionIcons.newspaper, "Каналы") }
        if (onAdminChat != null) IconButton(onClick = onAdminChat) { Icon(XionIcons.verifiedUserOutlined, "Чат админов") }
        IconButton(onClick = actions.onNewChat) { Icon(XionIcons.add, "Новый чат") }
    }
}

/**
 * Replaces the search bar while selecting. Each button acts on the whole selection through the
 * view model, and the close button clears the selection.
 */
@Composable
private fun SelectionBar(state: ChatsListUiState, actions: ChatsListActions) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = actions.onClearSelection) { Icon(XionIcons.close, "Снять выделение") }
        Text("Выбрано: ${state.selected.size}", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        IconButton(onClick = actions.onPinSelected) { Icon(XionIcons.pushPinOutlined, "Закрепить") }
        IconButton(onClick = actions.onMuteSelected) { Icon(XionIcons.notificationsOffOutlined, "Без звука") }
        IconButton(onClick = actions.onFavoriteSelected) { Icon(XionIcons.favoriteBorder, "В избранное") }
        IconButton(onClick = actions.onReadSelected) { Icon(XionIcons.markChatRead, "Прочитано") }
    }
}

/**
 * Heading shown above the found-people section.
 */
@Composable
private fun SectionTitle(title: String) =
    Text(title, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), style = MaterialTheme.typography.titleSmall)
