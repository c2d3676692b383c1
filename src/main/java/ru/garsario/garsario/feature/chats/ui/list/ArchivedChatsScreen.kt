/*
 * Shows the archived chats list as a Compose screen. State comes from ArchivedChatsViewModel, and
 * view-model messages become snackbars. Local UI state lives here: the selected chat ids, the chat
 * whose status-avatar actions are open, and the chat whose profile photo is shown. Rows receive
 * small callback objects that share selectedState and statusAvatarForState, so taps, the menu and
 * the avatar all change that state in one place. ChatMenusHost and the two overlays are placed
 * after the Scaffold. archivedChatsScreenOnSwipe sends swipe actions to calls, the menu or
 * view-model commands.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.dropUnlessResumed
import androidx.navigation.NavHostController
import java.time.Instant
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.runtime.MutableState
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.app.nav.StatusViewerRoute
import ru.garsario.garsario.app.nav.openChat
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.statuses.ui.StatusAvatarActionHost
import ru.garsario.garsario.feature.statuses.ui.StatusProfilePhotoDialog
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.Scaffold
import ru.garsario.garsario.ui.platform.BackHandler
import ru.garsario.garsario.ui.platform.onRightClick

@Composable
fun ArchivedChatsScreen(nav: NavHostController) {
    val vm = xionViewModel<ArchivedChatsViewModel>()
    val state by vm.state.collectAsStateWithLifecycle()
    // A null myId becomes an empty string, and this owner id is passed to every swipe handler and
    // to explicit call taps.
    val rowOwner = state.myId.orEmpty()
    val snackbar = remember { SnackbarHostState() }
    val menus = rememberChatMenus()
    val rows = rememberSwipeRows()
    // Долгое нажатие включает выбор; пока выбор активен, BackHandler
    // сбрасывает его и не выходит на предыдущий экран.
    val selectedState = remember { mutableStateOf(emptySet<String>()) }
    // The delegate reads and writes selectedState, the same MutableState that the row callbacks
    // and archivedChatsToggleSelected change, so every path sees one selection.
    var selected by selectedState

    BackHandler(selected.isNotEmpty()) { selected = emptySet() }

    val listState = rememberLazyListState()
    // The online set is worked out from the list state and the chats, and chatHasOnlineGlow reads
    // it per row.
    val online = rememberListPresence(listState, state.chats)
    val colors = rowColors()
    // Время фиксируется и обновляется только при смене списка чатов.
    val now = remember(state.chats) { Instant.now() }

    val myId = state.myId
    // dropUnlessResumed runs popBackStack only while the lifecycle is at least RESUMED, so
    // repeated clicks during a transition are dropped.
    val onBack = dropUnlessResumed { nav.popBackStack() }
    // Оверлеи действий по аватару со статусом и фото профиля.
    val statusAvatarForState = remember { mutableStateOf<ChatSummary?>(null) }
    // The state object is kept apart from the delegate so that ArchivedChatsRowTapWithStatus can
    // set it from inside a row.
    var statusAvatarFor by statusAvatarForState
    var statusPhotoFor by remember { mutableStateOf<ChatSummary?>(null) }

    // При смене аккаунта сбрасываем временное состояние UI.
    LaunchedEffect(myId) {
        statusAvatarFor = null
        statusPhotoFor = null
        selected = emptySet()
        // Open menus and confirmations are cleared as well, because they may point at the previous
        // account's chat.
        menus.more = null
        menus.confirm = null
    }

    // Из выбора убираем чаты, которых больше нет в списке.
    LaunchedEffect(state.chats) {
        // For example, a selection of {a, b} with chats now [b, c] becomes {b}.
        selected = selected intersect state.chats.map { it.id }.toSet()
    }
    // The collector lives as long as vm and turns each emitted message into a snackbar on this
    // screen's host.
    LaunchedEffect(vm) { vm.messages.collect(ArchivedChatsSnackbarCollector(snackbar)) }
    // The effect restarts each time the scroll flag flips, but it closes the revealed rows only
    // when scrolling starts.
    LaunchedEffect(listState.isScrollInProgress) {
        if (listState.isScrollInProgress) rows.closeAll()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (selected.isEmpty()) "В архиве" else "Выбрано: ${selected.size}") },
                navigationIcon = {
                    // Пока есть выбор, кнопка назад снимает его и не трогает навигацию.
                    IconButton(
                        onClick = { if (selected.isNotEmpty()) selected = emptySet() else onBack() },
                        modifier = Modifier.size(52.dp),
                    ) { Icon(XionIcons.arrowBack, "Назад") }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        content = { padding ->
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                state = listState,
                contentPadding = PaddingValues(bottom = 32.dp),
            ) {
                // The hint is always the first item, so the list is never empty; when there are no
                // chats, the "empty" item follows it.
                item(key = "hint") {
                    Text(
                        "Новые сообщения не достают чат из архива. Чтобы вернуть чат в список, откройте меню чата и нажмите «Из архива».",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 24.dp, vertical = 12.dp),
                        color = colors.meta,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                if (state.chats.isEmpty()) {
                    item(key = "empty") {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .padding(40.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("В архиве пусто", color = colors.meta, style = MaterialTheme.typography.bodyLarge)
                        }
                    }
                }
                // Keys by chat id keep animateItem and the per-row remember calls tied to the same
                // chat when the list reorders.
                items(
                    state.chats,
                    key = { it.id },
                ) { c ->
                    // Swipes go to archivedChatsScreenOnSwipe; taps, the menu and the status
                    // avatar respect an active selection.
                    SwipeRevealRow(
                        key = c.id,
                        rows = rows,
                        start = swipeButtons(startSwipe(c, true), remember(menus, vm, rowOwner, c) { ArchivedChatsStartSwipe(c, menus, vm, rowOwner) }),
                        end = swipeButtons(endSwipe(c, state.myId), remember(menus, vm, rowOwner, c) { ArchivedChatsEndSwipe(c, menus, vm, rowOwner) }),
                        modifier = Modifier.animateItem(),
                        enabled = selected.isEmpty(),
                        fullStart = false,
                        fullEnd = false,
                    ) {
                        // The arguments are positional: the chat, its preview, null, the selected
                        // flag, the favorite flag, the shared timestamp, colors, the online glow,
                        // the modifier, then the tap, more and status-avatar callbacks.
                        ChatRow(
                            c,
                            chatPreview(c, state.myId),
                            null,
                            c.id in selected,
                            c.id in state.favorites,
                            now,
                            colors,
                            chatHasOnlineGlow(c, online),
                            Modifier
                                .onGloballyPositioned(remember(menus, c) { ArchivedChatsAnchor(menus, c) })
                                .onRightClick(remember(rows, menus, c) { ArchivedChatsMoreAction(rows, menus, c, selectedState) }),
                            remember(rows, c, nav) { ArchivedChatsRowTap(rows, c, nav, selectedState) },
                            remember(rows, c, menus) { ArchivedChatsCloseAndMore(rows, c, menus, selectedState) },
                            remember(rows, c, nav) { ArchivedChatsRowTapWithStatus(rows, c, nav, selectedState, statusAvatarForState) },
                        )
                    }
                }
            }
        },
    )

    // A null or blank peerId counts as having no status author, so the status-avatar overlay is
    // then not shown.
    val statusPeerId: (ChatSummary) -> String? = { it.peerId?.takeIf(String::isNotBlank) }
    // The lookup is against the current list and returns null once the chat has left the archive.
    val findById: (String) -> ChatSummary? = { id -> state.chats.find { it.id == id } }
    // Общий хост меню чата.
    ChatMenusHost(
        menus = menus,
        current = findById,
        favorites = state.favorites,
        commands = vm.commands,
        onInfo = { c -> nav.navigate(chatInfoRoute(c)) },
        onSelect = { c -> archivedChatsToggleSelected(selectedState, c) },
    )

    // Each callback clears statusAvatarFor first, so the overlay closes before the next step
    // happens.
    statusAvatarFor?.let { c ->
        statusPeerId(c)?.let { peerId ->
            StatusAvatarActionHost(
                authorId = peerId,
                onDismiss = { statusAvatarFor = null },
                onOpenViewer = { statusAvatarFor = null; nav.navigate(StatusViewerRoute) { launchSingleTop = true } },
                onProfilePhoto = { statusAvatarFor = null; statusPhotoFor = c },
                onNoStatus = { statusAvatarFor = null; nav.openChat(chatRoute(c)) },
            )
        }
    }
    // Одно фото профиля.
    statusPhotoFor?.let { c ->
        StatusProfilePhotoDialog(
            avatarUrl = c.avatarUrl,
            name = c.title.orEmpty(),
            onDismiss = { statusPhotoFor = null },
        )
    }
}

/** Adds the chat to the archive's selection, or takes it out. */
internal fun archivedChatsToggleSelected(selected: MutableState<Set<String>>, chat: ChatSummary) {
    // A new set is assigned each time so Compose sees the change; toggling a in {a} gives {}, and
    // toggling b gives {a, b}.
    selected.value = if (chat.id in selected.value) selected.value - chat.id else selected.value + chat.id
}

/**
 * Carries out one swipe action on an archived chat row.
 */
internal fun archivedChatsScreenOnSwipe(
    menus: ChatMenus,
    vm: ArchivedChatsViewModel,
    rowOwner: String,
    kind: SwipeKind,
    chat: ChatSummary,
) {
    when (kind) {
        // Call swipes go through rowCalls with the owner id the row was built for. More opens the
        // chat menu, and every other kind goes to the view-model commands.
        SwipeKind.AudioCall, SwipeKind.VideoCall ->
            vm.rowCalls.explicitTap(kind, chat, expectedOwner = rowOwner)
        SwipeKind.More -> menus.more = chat
        else -> vm.commands.swipe(kind, chat)
    }
}
