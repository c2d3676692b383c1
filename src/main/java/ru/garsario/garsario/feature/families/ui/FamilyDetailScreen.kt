/*
 * Shows one family's details, driven entirely by the view model's state flow. The screen branches
 * on the detail's load state to a spinner, an error with retry, or the body. The body reads the
 * same UiState for the admin flag, crest upload, family chat and join sending, and reports user
 * actions back as callbacks that navigate or open the join dialog. A file picker passes the first
 * chosen image to the view model's crest upload, and view-model messages are shown in a snackbar.
 * The join dialog is driven by a saveable flag and appears only while the detail is Ready.
 */
package ru.garsario.garsario.feature.families.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.app.nav.FamilyModerationRoute
import ru.garsario.garsario.app.nav.TreeRoute
import ru.garsario.garsario.core.util.RuPlural
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.families.data.FamilyDetail
import ru.garsario.garsario.feature.settings.ui.BackButton
import ru.garsario.garsario.ui.avatar.AvatarNonUserReason
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.FilledIconButton
import ru.garsario.garsario.ui.motion.OutlinedButton
import ru.garsario.garsario.ui.motion.Scaffold
import ru.garsario.garsario.ui.platform.PickKind
import ru.garsario.garsario.ui.platform.rememberFilePicker

/**
 * Детали семьи: Scaffold с кнопкой «назад», тело — прокручиваемая центрированная колонка с гербом,
 * названием, счётчиками и описанием, ниже кнопки на полную ширину (чат и дерево для участников,
 * модерация для модераторов, блок ожидающей заявки и кнопка вступления). Диалог заявки на вступление
 * показывается поверх, когда детали загружены.
 */
@Composable
fun FamilyDetailScreen(nav: NavHostController, vm: FamilyDetailViewModel = xionViewModel()) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // changes made in the background show up when the screen returns.
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // rememberSaveable keeps the open-dialog flag across configuration changes and process
    // recreation, so an open join dialog comes back after rotation once the detail is Ready again.
    var joinDialog by rememberSaveable { mutableStateOf(false) }
    // Only the first file of the picked list is passed on, so a multi-file result uploads a single
    // crest image.
    val pickCrest = rememberFilePicker(title = "Герб семьи", kind = PickKind.Images) { files -> vm.uploadCrest(files.first()) }

    // The Unit key starts this collector once when the screen enters composition; it suspends for
    // the screen's whole lifetime and is cancelled when the screen leaves composition.
    LaunchedEffect(Unit) {
        vm.messages.collect(SnackbarCollector(snackbar))
    }

    Scaffold(
        topBar = { TopAppBar(title = {}, navigationIcon = { BackButton { nav.popBackStack() } }) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        when (val d = state.detail) {
            // Every branch receives the Scaffold padding so its content stays below the top bar.
            LoadState.Loading -> LoadingBox(Modifier.padding(padding))
            is LoadState.Failed -> ErrorWithRetry(d.message, onRetry = { vm.load() }, modifier = Modifier.padding(padding))
            is LoadState.Ready -> DetailBody(
                detail = d.value,
                state = state,
                padding = padding,
                onPickCrest = { pickCrest() },
                onOpenChat = { chat -> nav.navigate(familyChatRoute(chat, d.value)) },
                onOpenTree = { nav.navigate(TreeRoute(familyId = d.value.id, familyName = d.value.name)) },
                onOpenModeration = { nav.navigate(FamilyModerationRoute(familyId = d.value.id, familyName = d.value.name)) },
                onJoin = { joinDialog = true },
            )
        }
    }

    // The dialog is composed after the Scaffold, so it draws on top of it. If the detail leaves
    // Ready, for example during a reload, the dialog hides but the flag stays true, so it
    // reappears when loading finishes.
    val dialogReady = (state.detail as? LoadState.Ready)?.value
    if (joinDialog && dialogReady != null) {
        JoinRequestDialog(
            familyName = dialogReady.name,
            sending = state.joinSending,
            onSend = { message -> vm.join(message) { joinDialog = false } },
            onDismiss = { joinDialog = false },
        )
    }
}

/**
 * DetailBody holds no state of its own; it combines the loaded detail with the live UiState and
 * exposes every action as a callback.
 */
@Composable
private fun DetailBody(
    detail: FamilyDetail,
    state: FamilyDetailViewModel.UiState,
    padding: PaddingValues,
    onPickCrest: () -> Unit,
    onOpenChat: (ChatSummary) -> Unit,
    onOpenTree: () -> Unit,
    onOpenModeration: () -> Unit,
    onJoin: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val type = MaterialTheme.typography
    val family = detail.family
    // padding(padding) comes before verticalScroll, so the scroll area sits inside the Scaffold
    // insets. The 20dp padding comes after it, so that margin belongs to the scrolled content and
    // moves with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Crest(
            url = family.avatarUrl,
            name = family.name,
            canEdit = detail.canEditCrest(state.isAdmin),
            uploading = state.uploadingCrest,
            onEdit = onPickCrest,
        )
        Spacer(Modifier.height(12.dp))
        Text(family.name, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center, style = type.headlineSmall)
        Spacer(Modifier.height(4.dp))
        // The member count is formatted through RuPlural, while the persons count is printed as a
        // raw number before "в дереве".
        Text(
            "${RuPlural.members.count(family.membersCount)} · ${detail.personsCount} в дереве",
            color = scheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = type.bodyLarge,
        )
        // Null and empty descriptions are both skipped, together with their spacer. A description
        // of only spaces still renders.
        if (!family.description.isNullOrEmpty()) {
            Spacer(Modifier.height(10.dp))
            Text(family.description, textAlign = TextAlign.Center, style = type.bodyLarge)
        }
        Spacer(Modifier.height(28.dp))
        // The inner column aligns to the start, but each button fills the width, so the alignment
        // only affects the pending-request text block.
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            // The tree button shows for every member, but the chat button needs the family chat to
            // be present in UiState as well.
            if (detail.isMember) {
                state.familyChat?.let { chat ->
                    WideButton(icon = XionIcons.forum, text = "Семейный чат", onClick = { onOpenChat(chat) })
                }
                WideButton(icon = XionIcons.accountTree, text = "Открыть семейное дерево", onClick = onOpenTree)
            }
            // The moderator, pending and join checks are independent, so any combination of these
            // blocks can appear together, in this order.
            if (detail.isModerator) {
                WideButton(icon = XionIcons.verifiedUserOutlined, text = "Модерация заявок", onClick = onOpenModeration, outlined = true)
            }
            if (detail.isJoinPending) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = scheme.secondaryContainer,
                    contentColor = scheme.onSecondaryContainer,
                ) {
                    Text(
                        "Заявка отправлена, ожидайте подтверждения модератора",
                        modifier = Modifier.padding(16.dp),
                        textAlign = TextAlign.Center,
                        style = type.bodyLarge,
                    )
                }
            }
            if (detail.canJoin) {
                // The join button is disabled while a join request is being sent, so a second
                // request cannot start from this button at the same time.
                WideButton(icon = XionIcons.personAddAlt1, text = "Вступить", onClick = onJoin, enabled = !state.joinSending)
            }
        }
    }
}

// Герб 104dp: аватар семьи 88dp по центру, при загрузке — затемнение с индикатором,
// для редактирования — кнопка в правом нижнем углу.
@Composable
private fun Crest(url: String?, name: String, canEdit: Boolean, uploading: Boolean, onEdit: () -> Unit) {
    // The 104dp box leaves an 8dp margin around the 88dp avatar. The 48dp edit button, aligned to
    // the bottom end and offset by 4dp, overlaps that margin and sticks 4dp past the box.
    Box(modifier = Modifier.size(104.dp), contentAlignment = Alignment.Center) {
        UserAvatar(url = url, name = name, size = 88.dp, nonUserReason = AvatarNonUserReason.Family)
        if (uploading) {
            Box(
                modifier = Modifier.size(88.dp).clip(CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // matchParentSize inside the circular clip turns the 60%-alpha surface into a
                // round veil over the avatar, and the progress indicator sits on top of it.
                Surface(modifier = Modifier.matchParentSize(), color = MaterialTheme.colorScheme.surface.copy(alpha = 0.6f)) {}
                CircularProgressIndicator()
            }
        }
        if (canEdit) {
            FilledIconButton(
                onClick = onEdit,
                enabled = !uploading,
                modifier = Modifier.align(Alignment.BottomEnd).offset(x = 4.dp, y = 4.dp).size(48.dp),
            ) {
                Icon(XionIcons.backupCloudUpload, contentDescription = "Изменить герб")
            }
        }
    }
}

@Composable
private fun WideButton(icon: ImageVector, text: String, onClick: () -> Unit, outlined: Boolean = false, enabled: Boolean = true) {
    // Both variants have the same size, padding and icon-plus-label content; outlined only swaps
    // the button style, which the moderation action uses.
    if (outlined) {
        OutlinedButton(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp), contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp)) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp))
            Spacer(Modifier.width(10.dp))
            Text(text, style = MaterialTheme.typography.titleMedium)
        }
    } else {
        Button(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp), contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp)) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp))
            Spacer(Modifier.width(10.dp))
            Text(text, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * Builds the family chat route with the chat's id and avatar, the family's name as the title, the
 * family id, and the fixed type "family". It is public and does not depend on this screen's state.
 */
fun familyChatRoute(chat: ChatSummary, detail: FamilyDetail): ChatRoute =
    ChatRoute(chatId = chat.id, title = detail.name, type = "family", avatarUrl = chat.avatarUrl, familyId = detail.id)
