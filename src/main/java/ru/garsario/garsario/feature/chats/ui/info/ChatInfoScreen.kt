/*
 * Collects the chat info view model's state, leave, add-people and event streams, bundles every
 * callback into one ChatInfoActions, and renders a lazy list whose sections are switched on by the
 * state's menu flags. Navigation targets take the chat id, title or family id from the current
 * info. The leave, share-contact and add-people dialogs sit outside the list, driven by the leave
 * state, the local sharing flag and a non-null add-people state. System back and the toolbar arrow
 * share one action that first collapses an open contact card.
 */
package ru.garsario.garsario.feature.chats.ui.info

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.app.nav.ChatInfoRoute
import ru.garsario.garsario.app.nav.ChatMediaRoute
import ru.garsario.garsario.app.nav.FamilySettingsRoute
import ru.garsario.garsario.app.nav.MessageSearchRoute
import ru.garsario.garsario.app.nav.NewChatRoute
import ru.garsario.garsario.app.nav.SubgroupsRoute
import ru.garsario.garsario.app.nav.TreeRoute
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.ui.chat.AddPeopleItemContent
import ru.garsario.garsario.feature.chats.ui.chat.Note
import ru.garsario.garsario.feature.profile.ui.CardContent
import ru.garsario.garsario.feature.profile.ui.ContactExpansion
import ru.garsario.garsario.feature.safety.data.ReportTarget
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.safety.ui.ReportFlowHost
import ru.garsario.garsario.feature.safety.ui.ReportViewModel
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.platform.BackHandler

/**
 * The chat's info: who or what it is, its media, members and groups in common, and what can be
 * done with it (calls, notifications, favourites, export, block, report, leave).
 */
@Composable
fun ChatInfoScreen(args: ChatInfoRoute, nav: NavHostController) {
    // Keyed by chat id, so each chat gets its own view model, created from the route arguments.
    val vm = xionViewModel<ChatInfoViewModel, ChatInfoViewModel.Factory>(key = "chat-info:${args.chatId}") { it.create(args) }
    // Drives the report flow that ReportFlowHost shows below; its messages go to the snackbar.
    val reportVm: ReportViewModel = viewModel(initializer = { ReportViewModelInitializer(this) as ReportViewModel })
    val state by vm.state.collectAsStateWithLifecycle()
    val leave by vm.leaveState.collectAsStateWithLifecycle()
    // Non-null while the add-people dialog is open; see the let block at the end.
    val addPeople by vm.addPeople.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Shared by the contact card and the back action, and replaced when the chat id changes.
    val expansion = remember(args.chatId) { ContactExpansion() }
    // Local flag for the share-contact dialog; it survives recomposition but not leaving the
    // screen.
    var sharing by remember { mutableStateOf(false) }
    // Keyed on the view model, so events are collected once per instance for as long as the screen
    // is composed.
    LaunchedEffect(vm) { vm.events.collect(ChatInfoEventCollector(args, nav, scope, snackbar)) }
    ReportFlowHost(reportVm, onMessage = { scope.launch { snackbar.showSnackbar(it) } })

    val info = state.info
    val menu = state.menu
    // The contact kind turns on the card section, blocking and card collapse on back, and allows
    // the report action.
    val contact = menu.kind == InfoKind.Contact
    // Rebuilt on each recomposition, so its lambdas read that composition's info. Family actions
    // do nothing without a familyId. onReport stays null unless this is a contact with a peer id,
    // which hides the report row.
    val actions = ChatInfoActions(
        onBack = { nav.popBackStack() },
        onCall = vm::startCall,
        onSearch = { nav.navigate(MessageSearchRoute(info.chatId, info.title)) },
        onAddMembers = vm::openAddPeople,
        onMedia = { nav.navigate(ChatMediaRoute(info.chatId, info.title)) },
        onStarred = { nav.navigate(ChatMediaRoute(info.chatId, info.title, starred = true)) },
        onMuted = vm::setMuted,
        onPinned = vm::setPinned,
        onFavorite = vm::setFavorite,
        onChangeAvatar = { scope.launch { pickAndUploadGroupAvatar(vm) } },
        onMember = vm::openDirect,
        onCommonGroup = vm::openGroup,
        onCreateGroupWith = { nav.navigate(NewChatRoute(isGroup = true, withUserId = info.peerId)) },
        onShareContact = { sharing = true },
        onExport = vm::export,
        onFamilySettings = { info.familyId?.let { nav.navigate(FamilySettingsRoute(it, info.title)) } },
        onTree = { info.familyId?.let { nav.navigate(TreeRoute(it, info.title)) } },
        onSubgroups = { info.familyId?.let { nav.navigate(SubgroupsRoute(it, info.title)) } },
        onBlock = vm::setBlocked,
        onReport = info.peerId?.takeIf { contact }?.let { peer ->
            { reportVm.start(ReportTarget(ReportTargetType.User, peer, peer, info.title)) }
        },
        onLeave = vm::requestLeave,
    )
    // System back and the toolbar arrow both use this action.
    val back = ChatInfoContentBackAction(contact, expansion, actions)
    BackHandler { back() }

    androidx.compose.material3.Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Информация") },
                navigationIcon = { IconButton(back) { Icon(XionIcons.arrowBack, "Назад") } },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            item {
                Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Tappable only when the group avatar may be changed and no upload is running;
                    // during an upload a spinner covers the avatar.
                    Box(Modifier.clickable(enabled = state.canChangeGroupAvatar && !state.avatarUploading, onClick = actions.onChangeAvatar)) {
                        UserAvatar(url = info.avatarUrl, name = info.title, size = 96.dp, userId = info.peerId)
                        if (state.avatarUploading) CircularProgressIndicator(Modifier.align(Alignment.Center))
                    }
                    Text(info.title, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
                    (state.presence ?: ChatInfoRules.subtitle(menu.kind, state.membersCount))?.let {
                        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // onCall takes false for a plain call and true for video, and each button
                        // is shown only when the menu allows it.
                        if (menu.call) IconButton({ actions.onCall(false) }) { Icon(XionIcons.call, "Позвонить") }
                        if (menu.video) IconButton({ actions.onCall(true) }) { Icon(XionIcons.videocam, "Видеозвонок") }
                        IconButton(actions.onSearch) { Icon(XionIcons.search, "Поиск по чату") }
                    }
                }
            }
            // Shows the loaded card, a progress bar while it loads, or nothing when neither holds.
            if (contact) item {
                val card = state.card
                when {
                    // The card scrolls on its own, so inside the list it gets a bounded height.
                    card != null -> Box(Modifier.heightIn(max = 480.dp)) {
                        // The card's own actions are hidden and its write and call callbacks do
                        // nothing, since this screen offers calls in its header.
                        CardContent(
                            card = card, showActions = false, busy = null, error = null,
                            onWrite = {}, onCall = {}, expansion = expansion,
                        )
                    }
                    state.cardLoading -> LinearProgressIndicator(Modifier.fillMaxWidth().padding(16.dp))
                }
            }
            item {
                // A null media count shows the row without a number.
                ActionRow("Медиа, ссылки и файлы", state.mediaCount?.toString(), actions.onMedia)
                // The starred row appears only for a positive count.
                if (state.starredCount > 0) ActionRow("Избранное", state.starredCount.toString(), actions.onStarred)
            }
            // Each switch hands its new value straight to the view model.
            if (menu.chatSettings) item {
                HorizontalDivider()
                SwitchRow("Без звука", state.muted, actions.onMuted)
                SwitchRow("Закрепить чат", state.pinned, actions.onPinned)
                SwitchRow("В избранных чатах", state.favorite, actions.onFavorite)
            }
            if (menu.familyRows) item {
                HorizontalDivider()
                ActionRow("Настройки фамилии", null, actions.onFamilySettings)
                ActionRow("Семейное древо", null, actions.onTree)
                ActionRow("Подгруппы", null, actions.onSubgroups)
            }
            // The header is one item and each member is its own lazy item keyed by user id, so
            // long member lists are composed on demand.
            if (menu.members) {
                item {
                    HorizontalDivider()
                    Text("Участники", Modifier.padding(16.dp, 12.dp), style = MaterialTheme.typography.titleSmall)
                    if (menu.addMembers) ActionRow("Добавить участников", null, actions.onAddMembers)
                    // Loading takes priority: the error note shows only once loading is false.
                    when {
                        state.membersLoading -> LinearProgressIndicator(Modifier.fillMaxWidth().padding(16.dp))
                        state.membersUnavailable -> Note("Не удалось загрузить участников")
                    }
                }
                // A missing member list renders as no rows.
                val members = state.members?.members.orEmpty()
                items(members.size, key = { members[it].id }) { index ->
                    val m = members[index]
                    ListItem(
                        headlineContent = { Text(m.name) },
                        supportingContent = if (m.isChatAdmin) ({ Text(if (m.role == "owner") "Владелец" else "Администратор") }) else null,
                        leadingContent = { UserAvatar(url = m.avatarUrl, name = m.name, size = 40.dp, userId = m.id) },
                        modifier = Modifier.clickable(enabled = m.id != state.me?.id) { actions.onMember(m) },
                    )
                }
            }
            if (menu.commonGroups) {
                val common = state.common.orEmpty()
                if (common.isNotEmpty()) item {
                    HorizontalDivider()
                    Text("Общие группы", Modifier.padding(16.dp, 12.dp), style = MaterialTheme.typography.titleSmall)
                }
                // Keys get a common: prefix because these items share the LazyColumn with member
                // items keyed by bare user id; a group and a user with the same id would otherwise
                // collide.
                items(common.size, key = { "common:" + common[it].id }) { index ->
                    val g = common[index]
                    ListItem(
                        headlineContent = { Text(g.title) },
                        leadingContent = { UserAvatar(url = g.avatarUrl, name = g.title, size = 40.dp) },
                        modifier = Modifier.clickable { actions.onCommonGroup(g) },
                    )
                }
            }
            item {
                HorizontalDivider()
                if (menu.createGroupWith) ActionRow("Создать группу с собеседником", null, actions.onCreateGroupWith)
                if (menu.shareContact) ActionRow("Поделиться контактом", null, actions.onShareContact)
                // While exporting only the label changes; the row stays clickable.
                if (menu.export) ActionRow(if (state.exporting) "Готовим файл…" else "Экспорт переписки", null, actions.onExport)
                if (contact && !info.readOnly) {
                    // Passes the opposite of the current blocked flag, so the same row both blocks
                    // and unblocks.
                    ActionRow(if (state.peerBlocked) "Разблокировать" else "Заблокировать", null) { actions.onBlock(!state.peerBlocked) }
                }
                actions.onReport?.let { ActionRow("Пожаловаться", null, it) }
                if (GroupLeaveRules.allowed(info)) ActionRow("Выйти из группы", null, actions.onLeave)
            }
        }
    }

    // Always composed with the current leave state; confirm and dismiss are routed to the view
    // model.
    GroupLeaveDialog(info.title, leave, onConfirm = vm::confirmLeave, onDismiss = vm::dismissLeave)
    // Targets are requested from the view model on each recomposition while the dialog is open; a
    // pick closes the dialog first, then shares the contact.
    if (sharing) ShareContactDialog(vm.shareTargets(), onDismiss = { sharing = false }) { target ->
        sharing = false
        vm.shareContact(target)
    }
    addPeople?.let { s ->
        val scheme = MaterialTheme.colorScheme
        // Dismissing, including tapping outside, closes through the view model rather than a local
        // flag. Add is enabled only with at least one person picked and no save running, so a tap
        // during saving does nothing.
        AlertDialog(
            onDismissRequest = vm::closeAddPeople,
            title = { Text("Добавить участников") },
            text = {
                Column {
                    OutlinedTextField(s.query, vm::onPeopleQuery, Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text("Поиск") })
                    if (s.searching) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 4.dp))
                    s.error?.let { Text(it, color = scheme.error) }
                    // The row renderer is rebuilt only when the add-people state changes and is
                    // called with the list scope and an index.
                    val item = remember(s) { AddPeopleItemContent(s.results, s, vm::togglePerson, scheme) }
                    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
                        items(count = s.results.size, key = { s.results[it].id }) { index -> item(this, index) }
                    }
                }
            },
            confirmButton = {
                TextButton(vm::confirmAddPeople, enabled = s.picked.isNotEmpty() && !s.saving) { Text("Добавить") }
            },
            dismissButton = { TextButton(vm::closeAddPeople) { Text("Отмена") } },
        )
    }
}

/** «Назад» with the contact card open collapses the card first; otherwise it leaves the screen. */
internal fun chatInfoContentBack(contact: Boolean, expansion: ContactExpansion, actions: ChatInfoActions) {
    // collapse() runs only for contacts because && short-circuits, and a true result consumes the
    // press; otherwise onBack leaves the screen.
    if (contact && expansion.collapse()) return
    actions.onBack()
}

/**
 * The trailing value appears only when it is non-null, and the whole row is the click target.
 */
@Composable
private fun ActionRow(title: String, value: String?, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        trailingContent = value?.let { { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) } },
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/**
 * Tapping the row outside the switch sends the inverse of checked, the same value the switch
 * itself would send.
 */
@Composable
private fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        trailingContent = { Switch(checked, onCheckedChange = onChange) },
        modifier = Modifier.clickable { onChange(!checked) },
    )
}

/**
 * There is no confirm button, because tapping a chat is the choice. Chats without a title show a
 * generic label and pass an empty name to the avatar.
 */
@Composable
private fun ShareContactDialog(targets: List<ChatSummary>, onDismiss: () -> Unit, onPick: (ChatSummary) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Отправить контакт в…") },
        text = {
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 400.dp)) {
                items(targets.size, key = { targets[it].id }) { index ->
                    val c = targets[index]
                    ListItem(
                        headlineContent = { Text(c.title ?: "Чат") },
                        leadingContent = { UserAvatar(url = c.avatarUrl, name = c.title.orEmpty(), size = 40.dp) },
                        modifier = Modifier.clickable { onPick(c) },
                    )
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onDismiss) { Text("Отмена") } },
    )
}
