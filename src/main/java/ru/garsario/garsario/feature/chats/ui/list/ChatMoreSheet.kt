/*
 * Builds the chat list's row menus: swipe buttons made from a list of `SwipeKind`, the "..."
 * floating menu with an avatar header and main and danger items, a confirmation dialog and the
 * archive row. `ChatMenusHost` drives the flow from the shared `ChatMenus` fields `more`,
 * `confirm` and `anchors`. A set `more` shows the sheet. A pick clears `more` and then opens info
 * or selection, stores a pending confirmation in `confirm`, or runs `commands.more` directly. A
 * set `confirm` shows the dialog only while the item still needs confirmation, and the check runs
 * again against a fresh summary before the command.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garsario.garsario.app.nav.ChatInfoRoute
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.ui.chat.ChatColors
import ru.garsario.garsario.ui.avatar.AvatarNonUserReason
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.avatar.avatarChatReason
import ru.garsario.garsario.ui.avatar.avatarChatUserId
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.FloatingContextMenu
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.settings.groupCardColor

/*
 * Меню "..." строки чата (список действий) и строка архива.
 */

/** Сборка свайп-кнопок из правил: подпись, иконка, цвет (зелёный/серый). */
internal fun swipeButtons(kinds: List<SwipeKind>, onKind: (SwipeKind) -> Unit): List<SwipeButton> =
    kinds.map { k ->
        SwipeButton(
            label = swipeLabel(k),
            icon = swipeIcon(k),
            color = if (swipeIsGreen(k)) SwipeColors.Green else SwipeColors.Gray,
            k == SwipeKind.AudioCall || k == SwipeKind.VideoCall,
            onClick = { onKind(k) },
        )
    }

/**
 * The `when` has no else branch, so a new `SwipeKind` only compiles once it gets an icon here.
 */
private fun swipeIcon(k: SwipeKind): ImageVector = when (k) {
    SwipeKind.Unread -> XionIcons.markChatUnread
    SwipeKind.Read -> XionIcons.markChatRead
    SwipeKind.Pin -> XionIcons.pushPin
    SwipeKind.Unpin -> XionIcons.pushPinOutlined
    SwipeKind.More -> XionIcons.moreHoriz
    SwipeKind.Archive -> XionIcons.archive
    SwipeKind.Unarchive -> XionIcons.unarchive
    SwipeKind.AudioCall -> XionIcons.call
    SwipeKind.VideoCall -> XionIcons.videocam
}

/** Маршрут «Инфо чата», собранный из сводки чата. */
internal fun chatInfoRoute(c: ChatSummary): ChatInfoRoute = ChatInfoRoute(
    chatId = c.id,
    title = chatDisplayTitle(c),
    peerId = c.peerId,
    type = c.type,
    systemKey = c.systemKey,
    avatarUrl = c.avatarUrl,
    familyId = c.familyId,
    isSelf = c.isSelf,
)

/**
 * `remember` has no keys, so one `ChatMenus` instance lives as long as this composition and every
 * reader shares its fields.
 */
@Composable
fun rememberChatMenus(): ChatMenus = remember { ChatMenus() }

/**
 * Шит "..." + подтверждение опасных действий. [current] находит свежий [ChatSummary] по id
 * в локальном списке, [menus] — общее состояние открытий, [commands] — действия над чатом.
 */
@Composable
@Suppress("LongParameterList", "CyclomaticComplexMethod")
// Пункты шита ветвятся по своим командам; команды сгруппированы в ChatRowCommands.
fun ChatMenusHost(
    menus: ChatMenus,
    current: (String) -> ChatSummary?,
    favorites: Set<String>,
    commands: ChatRowCommands,
    onInfo: (ChatSummary) -> Unit,
    onSelect: (ChatSummary) -> Unit = {},
) {
    // `more` holds the chat whose menu was opened. It is looked up again by id so the sheet shows
    // current flags. If `current` returns null, the field is cleared and nothing is drawn.
    menus.more?.let { openedChat ->
        val c = current(openedChat.id) ?: run { menus.more = null; return@let }
        // `favorite` is passed on to `moreMenu`, which picks the favourite add or remove item from
        // it.
        val favorite = c.id in favorites
        ChatMoreSheet(
            chat = c, favorite = favorite,
            onDismiss = { menus.more = null },
            onPick = { item ->
                menus.more = null
                when {
                    // Info and Select are tested before `confirmFor`, so they never lead to a
                    // dialog even if a question exists for them.
                    item == MoreItem.Info -> onInfo(c)
                    item == MoreItem.Select -> onSelect(c)
                    // A dangerous item is not run here. The item and chat pair goes into
                    // `confirm`, and the block below shows the dialog on a later composition,
                    // after `more` was cleared above.
                    confirmFor(item, c) != null -> menus.confirm = item to c
                    else -> commands.more(item, c)
                }
            },
            anchor = menus.anchors[c.id],
        )
    }
    // The second pair component is a `ChatSummary`; only its `id` is used, to fetch the current
    // chat.
    menus.confirm?.let { (item, openedChatId) ->
        val c = current(openedChatId.id)
        // A question is shown only if the chat still exists and the item is in its current danger
        // list or is Clear. For example, Delete on a chat that has since left the list gives null.
        val q = if (
            c != null &&
            (
                moreMenu(c, favorites.contains(c.id)).danger.contains(item) ||
                    item == MoreItem.Clear
                )
        ) confirmFor(item, c) else null
        // A pending confirmation that no longer applies is dropped silently, and no command runs.
        if (q == null) {
            menus.confirm = null
        } else {
            // The dialog receives the question computed above, not the raw item.
            @Suppress("ModifierMissing")
            ConfirmDialog(
                q = q,
                onConfirm = {
                    menus.confirm = null
                    // Повторная проверка на свежем чате: до команды доходят только пункты,
                    // которые всё ещё требуют подтверждения.
                    val fresh = current(openedChatId.id)
                    if (
                        fresh != null &&
                        confirmFor(item, fresh) != null &&
                        (
                            item == MoreItem.Clear ||
                                moreMenu(fresh, favorites.contains(fresh.id)).danger.contains(item)
                            )
                    ) {
                        // The command receives `fresh`, not the summary captured when the menu
                        // opened.
                        commands.more(item, fresh)
                    }
                },
                onDismiss = { menus.confirm = null },
            )
        }
    }
}

/**
 * "..." — плавающее меню из точки [anchor]: хедер (аватар + заголовок) и список по правилам [chat].
 * Разделитель отделяет опасные пункты. Выбор отдаётся наверх через [onPick].
 */
@Composable
fun ChatMoreSheet(
    chat: ChatSummary,
    favorite: Boolean,
    onDismiss: () -> Unit,
    onPick: (MoreItem) -> Unit,
    anchor: IntRect? = null,
) {
    // The menu title uses the same display title as the header. `anchor` may be null, as the
    // default allows.
    FloatingContextMenu(onDismissRequest = onDismiss, title = chatDisplayTitle(chat), anchor = anchor) {
        MoreSheetContent(chat, favorite, onDismiss, onPick)
    }
}

@Composable
fun MoreSheetContent(
    chat: ChatSummary,
    favorite: Boolean,
    onClose: () -> Unit,
    onPick: (MoreItem) -> Unit,
) {
    // `moreMenu` splits the items into `main` and `danger` lists, both derived from the chat and
    // the favourite flag.
    val menu = moreMenu(chat, favorite)
    val group = groupCardColor()
    // The danger tone is adjusted by `ChatColors.toneWithContrast` against the group card colour
    // the rows sit on.
    val danger = ChatColors.toneWithContrast(MaterialTheme.colorScheme.error, group)
    Column(Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
        SheetHeader(chat, onClose)
        Spacer(Modifier.height(12.dp))
        // Main items pass `Color.Unspecified`, which `MoreRow` turns into `onSurface`.
        menu.main.forEach { item ->
            MoreRow(moreIcon(item), moreTitle(item, chat), Color.Unspecified) { onPick(item) }
        }
        // Разделитель только если есть опасные пункты.
        if (menu.danger.isNotEmpty()) HorizontalDivider()
        // Danger items share one precomputed tone for both icon and text.
        menu.danger.forEach { item ->
            MoreRow(moreIcon(item), moreTitle(item, chat), danger) { onPick(item) }
        }
    }
}

/** Иконка каждого пункта меню. */
private fun moreIcon(item: MoreItem): ImageVector = when (item) {
    MoreItem.Select -> XionIcons.checkCircle
    MoreItem.Read -> XionIcons.markChatRead
    MoreItem.Unread -> XionIcons.markChatUnread
    MoreItem.Archive -> XionIcons.archive
    MoreItem.Unarchive -> XionIcons.unarchive
    MoreItem.Pin -> XionIcons.pushPin
    MoreItem.Unpin -> XionIcons.pushPinOutlined
    MoreItem.Mute -> XionIcons.notificationsOffOutlined
    MoreItem.Unmute -> XionIcons.notificationsActiveOutlined
    MoreItem.Info -> XionIcons.infoOutline
    MoreItem.FavoriteAdd -> XionIcons.favoriteBorder
    MoreItem.FavoriteRemove -> XionIcons.favorite
    MoreItem.Clear -> XionIcons.cancelOutlined
    // Block and Unblock share one icon; only `moreTitle` tells them apart.
    MoreItem.Block, MoreItem.Unblock -> XionIcons.block
    MoreItem.Delete -> XionIcons.deleteOutline
}

@Composable
private fun SheetHeader(chat: ChatSummary, onClose: () -> Unit) {
    val title = chatDisplayTitle(chat)
    // The first component of the pair goes to `lastName` and the second to `firstName`.
    val (ln, fn) = avatarNameParts(title)
    // The avatar falls back to `UnknownIdentity` when `avatarChatReason` returns null. Non-direct
    // chats get the group icon as their fallback.
    Row(
        Modifier.fillMaxWidth().padding(start = 20.dp, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Идентичность аватара выводим из самого чата.
        UserAvatar(
            url = chat.avatarUrl,
            firstName = fn,
            lastName = ln,
            size = 52.dp,
            userId = avatarChatUserId(chat),
            nonUserReason = avatarChatReason(chat) ?: AvatarNonUserReason.UnknownIdentity,
            fallbackIcon = if (chat.isDirect) null else XionIcons.group,
        )
        Spacer(Modifier.width(16.dp))
        // `weight(1f)` gives the title the remaining width, so the close button stays at the end.
        // Long titles wrap to two lines, then ellipsize.
        Text(
            title, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f).semantics { heading() },
        )
        // The close button calls the same `onDismiss` as dismissing the menu and is 52dp, matching
        // the avatar.
        IconButton(
            onClose, Modifier.size(52.dp),
            colors = IconButtonDefaults.iconButtonColors(containerColor = groupCardColor()),
        ) { Icon(XionIcons.close, null) }
    }
}

/**
 * Строка пункта: высота ≥60dp, иконка 28 в фикс-ячейке. Цвет по умолчанию —
 * `onSurface`; опасные пункты передают уже скомпенсированный tone.
 */
@Composable
private fun MoreRow(icon: ImageVector, title: String, color: Color, onClick: () -> Unit) {
    // `Color.Unspecified` is the marker for "use the default colour".
    val tint = if (color == Color.Unspecified) MaterialTheme.colorScheme.onSurface else color
    // `clickable` comes before `padding`, so the padded area also reacts to taps. The 60dp minimum
    // height holds even for short titles.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 28dp cell keeps every title starting at the same x position.
        Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) {
            Icon(icon, null, modifier = Modifier.size(28.dp), tint = tint)
        }
        Spacer(Modifier.width(16.dp))
        // The title uses the same tint as the icon, so danger rows are coloured throughout.
        Text(title, fontSize = 18.sp, color = tint)
    }
}

/**
 * The title, body and button label come from `Confirm`; only the cancel label is fixed.
 */
@Composable
private fun ConfirmDialog(q: Confirm, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Destructive-кнопка — красный tone, скомпенсированный под surfaceContainerHigh.
    val danger = ChatColors.toneWithContrast(
        MaterialTheme.colorScheme.error,
        MaterialTheme.colorScheme.surfaceContainerHigh,
    )
    // Both an outside dismiss and Cancel call `onDismiss`, which clears the pending confirmation
    // without running the command.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(q.title) },
        text = { Text(q.text, style = MaterialTheme.typography.bodyLarge) },
        confirmButton = {
            TextButton(
                onConfirm,
                Modifier.heightIn(min = 48.dp),
            ) { Text(q.button, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = danger) }
        },
        dismissButton = { TextButton(onDismiss, Modifier.heightIn(min = 48.dp)) { Text("Отменить") } },
    )
}

/**
 * Строка "В архиве · N" — тап открывает архив. Если в архиве есть чаты с непрочитанным
 * ([unreadChats] > 0), число N подсвечивается акцентом на тонированной капсуле, иначе
 * рендерится нейтрально.
 */
@Composable
fun ArchiveRow(
    count: Int,
    unreadChats: Int,
    accent: Color,
    meta: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Computed once and reused for the badge's background, colour and weight.
    val hasUnread = unreadChats > 0
    // `clickable` sits before `clearAndSetSemantics`, so the click action stays while the
    // children's semantics are replaced by one description.
    Row(
        modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClickLabel = "Открыть архив", onClick = onClick)
            // Один фокус: иконка декоративна, семантика на строке (число + непрочитанные).
            .clearAndSetSemantics {
                // For example, count 5 with 2 unread reads "В архиве: 5, с новыми сообщениями: 2",
                // and with 0 unread it reads "В архиве: 5".
                contentDescription = "В архиве: $count" +
                    if (unreadChats > 0) ", с новыми сообщениями: $unreadChats" else ""
            }
            .heightIn(min = 60.dp)
            .padding(start = 12.dp, end = 16.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 60dp slot is wider than the 28dp icon, so the icon sits centred in that column.
        Box(Modifier.width(60.dp), contentAlignment = Alignment.Center) {
            Icon(
                XionIcons.archiveOutlined, null,
                modifier = Modifier.size(28.dp), tint = meta,
            )
        }
        Spacer(Modifier.width(12.dp))
        Text("В архиве", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
        // The badge background is drawn before the padding, so the padding lies inside the
        // capsule. For example, count 12 with 3 unread gives a bold accent "12" on a 14% accent
        // circle, while 0 unread gives plain `meta` text.
        Text(
            count.toString(),
            modifier = Modifier
                .then(if (hasUnread) Modifier.background(accent.copy(alpha = 0.14f), CircleShape) else Modifier)
                .padding(horizontal = 8.dp, vertical = 2.dp),
            color = if (hasUnread) accent else meta,
            fontWeight = if (hasUnread) FontWeight.Bold else FontWeight.Normal,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
