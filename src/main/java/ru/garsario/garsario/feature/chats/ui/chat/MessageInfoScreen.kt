/*
 * Shows a full-window dialog with details about one message. A preview of the message bubble comes
 * first. Below it is one of four things: a loading row, an error row, a two-line block of
 * timestamps for a direct chat, or grouped lists of members who read the message, received it, or
 * have not received it yet. MessageInfoScreen picks the branch from ui.info and ui.error. The
 * helper composables hold no state and get zone and now from the caller, so every relative time
 * label uses the same clock. Labels come from MessageInfoRules and RuFormats, and tick colours
 * come from ChatColors together with LocalAppPalette.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.Instant
import java.time.ZoneId
import ru.garsario.garsario.core.theme.LocalAppPalette
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.MessageInfo
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.IconButton
import androidx.compose.material3.CircularProgressIndicator
import ru.garsario.garsario.ui.motion.TextButton

/**
 * Полноэкранные сведения о сообщении: сверху предпросмотр пузыря, ниже — кто прочитал, кому
 * доставлено и кому ещё не доставлено (в личном чате — две строки с датами).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessageInfoScreen(ui: MessageInfoUi, colors: BubbleColors, zone: ZoneId, now: Instant, onClose: () -> Unit) {
    // `usePlatformDefaultWidth = false` снимает ограничение ширины диалога, чтобы содержимое заняло всё окно.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The dialog drops the platform width limit, so this Surface is what paints the whole
        // window with the background colour.
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // The status and navigation bar paddings keep the app bar and the last list rows out
            // of the system bar insets.
            Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
                // The title is empty, so only the back button shows. It calls the same onClose
                // that the dialog uses for dismiss requests.
                TopAppBar(
                    title = {},
                    navigationIcon = {
                        IconButton(onClick = onClose) {
                            Icon(
                                XionIcons.back,
                                contentDescription = "Назад",
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
                )
                // The preview and every section share one lazy list, so the preview scrolls away
                // together with long member lists.
                LazyColumn(Modifier.fillMaxSize()) {
                    // Copying the value into a local val lets the when branches below smart-cast
                    // it to non-null after the null checks.
                    val info = ui.info
                    // The preview is added in every state, including loading and error, so it
                    // receives the nullable info.
                    item { BubblePreview(ui.message, info, colors, zone) }
                    when {
                        // Пока метаданные не подгружены, секции «Прочитано/Доставлено» не показываем,
                        // чтобы не выдать ложное пустое состояние.
                        info == null && ui.error -> item { LoadErrorRow(onRetry = {}) }
                        // This branch comes after the error check because both need info == null.
                        // Without an error flag, a spinner shows.
                        info == null -> item { LoadingRow() }
                        // A direct chat replaces the three member lists with a single block of two
                        // dates.
                        info.direct -> item { DirectInfo(info, colors, zone, now) }
                        else -> {
                            val read = info.read
                            val delivered = info.deliveredOnly
                            // Группа прочитавших.
                            item { SectionTitle("Прочитано", read = true, colors = colors) }
                            // When info.exact is false, an empty list means the data is not
                            // available yet, not that nobody read the message, so the note says
                            // so.
                            if (read.isEmpty()) item {
                                Note(
                                    if (!info.exact) "Станет видно после обновления сервера"
                                    else "Пока никто",
                                )
                            } else items(read, key = { "r${it.userId}" }) {
                                // The "r", "d" and "p" prefixes keep keys unique across sections.
                                // LazyColumn rejects duplicate keys, and user 7 listed in two
                                // sections gets the keys "r7" and "d7".
                                MemberRow(it, at = it.readAt, zone = zone, now = now)
                            }
                            // Группа: доставлено, но ещё не прочитано.
                            item { SectionTitle("Доставлено", read = false, colors = colors) }
                            if (delivered.isEmpty()) item {
                                // For example, when exact is true, read = [A] and pending = []
                                // give "Все прочитали". When exact is true, read = [A] and pending
                                // = [B] give "Пока никому".
                                Note(
                                    if (!info.exact) "Станет видно после обновления сервера"
                                    else if (read.isNotEmpty() && info.pending.isEmpty()) "Все прочитали"
                                    else "Пока никому",
                                )
                            } else items(delivered, key = { "d${it.userId}" }) {
                                // Rows in this section show the delivery time, while rows in the
                                // read section show readAt.
                                MemberRow(it, at = it.deliveredAt, zone = zone, now = now)
                            }
                            // Кому ещё не доставлено — отдельная секция, только если такие есть.
                            if (info.pending.isNotEmpty()) {
                                // read = null draws the title without a tick, which sets this
                                // section apart from the two tick-marked groups.
                                item { SectionTitle("Ещё не доставлено", read = null, colors = colors) }
                                items(info.pending, key = { "p${it.userId}" }) {
                                    // at = null makes MemberRow omit the time line, because these
                                    // members have no delivery instant yet.
                                    MemberRow(it, at = null, zone = zone, now = now)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Предпросмотр самого сообщения (до 8 строк, с многоточием) со своей галочкой справа внизу. */
@Composable
private fun BubblePreview(m: ChatMessage, info: MessageInfo?, colors: BubbleColors, zone: ZoneId) {
    // Пока `info` == null, доставка неизвестна: считаем `Sent` (одна галочка), чтобы не показать
    // ложное «доставлено».
    val delivery = info?.let { MessageInfoRules.deliveryOf(it) } ?: Delivery.Sent
    // CenterEnd pushes the bubble to the right edge, where the user's own messages sit.
    Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 16.dp), contentAlignment = Alignment.CenterEnd) {
        // Предпросмотр — всегда мой пузырь.
        Column(
            Modifier
                .widthIn(max = 320.dp)
                .background(colors.mineBackground, RoundedCornerShape(16.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // The text comes from MessageInfoRules.previewText instead of the raw message, and it
            // is capped at eight lines.
            Text(
                MessageInfoRules.previewText(m),
                color = colors.mineText,
                overflow = TextOverflow.Ellipsis,
                maxLines = 8,
                style = MaterialTheme.typography.bodyLarge,
            )
            // Aligning to End puts the time and the tick at the bubble's bottom-right corner.
            Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    RuFormats.messageTime(m.createdAt, zone),
                    color = colors.mineMeta,
                    style = MaterialTheme.typography.labelMedium,
                )
                Spacer(Modifier.width(3.dp))
                // Sent shows a single tick and any other delivery state shows the double tick.
                // Only Read switches the tint to colors.read.
                Icon(
                    if (delivery == Delivery.Sent) XionIcons.done else XionIcons.doneAll,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = if (delivery == Delivery.Read) colors.read else colors.mineTick,
                )
            }
        }
    }
}

/** Личный чат: две строки — когда прочитано и когда доставлено. */
@Composable
private fun DirectInfo(info: MessageInfo, colors: BubbleColors, zone: ZoneId, now: Instant) {
    // The first member is taken as the peer. If the member list is empty, both lines fall back to
    // the dash and the "ещё нет" description.
    val peer = info.members.firstOrNull()
    Column(Modifier.fillMaxWidth()) {
        TimeLine("Прочитано", peer?.readAt, read = true, colors, zone, now)
        HorizontalDivider()
        TimeLine("Доставлено", peer?.deliveredAt, read = false, colors, zone, now)
        // When exact is false, the times shown are only approximate, and this note says so below
        // the two lines.
        if (!info.exact) Note("Время приблизительное — точное появится после обновления сервера")
    }
}

/**
 * Строка даты для личного чата — один a11y-узел: `clearAndSetSemantics` даёт один фокус
 * «Прочитано: <время>» / «…: ещё нет».
 */
@Composable
private fun TimeLine(title: String, at: Instant?, read: Boolean, colors: BubbleColors, zone: ZoneId, now: Instant) {
    // A missing instant shows a dash on screen. The semantics below speak "ещё нет" instead of
    // reading out the dash.
    val value = at?.let { MessageInfoRules.whenLabel(it, now, zone) } ?: "—"
    // clearAndSetSemantics replaces the semantics of the child Texts, so TalkBack reads the title
    // and the value as one phrase.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .clearAndSetSemantics { contentDescription = "$title: ${if (at != null) value else "ещё нет"}" },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TickIcon(read, colors)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(
                value,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** Заголовок группы; [read] == true — прочитанные, false — доставленные, null — без галочки. */
@Composable
private fun SectionTitle(title: String, read: Boolean?, colors: BubbleColors) {
    // Top padding is 16 and bottom padding is 4, so each title sits close to the rows it heads.
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the read and delivered groups get a tick. The pending group passes null and shows
        // text only.
        if (read != null) {
            TickIcon(read, colors)
            Spacer(Modifier.width(8.dp))
        }
        // Состояние группы несёт подпись; галочка — декорация.
        Text(
            title,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

/**
 * Двойная галочка группы: прочитано — цвет прочтения из палитры; доставлено — onSurfaceVariant,
 * доведённый до контраста 3:1 к фону. Иконка декоративная (`contentDescription = null`):
 * состояние читается из подписи рядом.
 */
@Composable
private fun TickIcon(read: Boolean, colors: BubbleColors) {
    val bg = MaterialTheme.colorScheme.background
    // A background with luminance below 0.5 counts as a dark theme. This flag only affects the
    // colour chosen for the read tick.
    val dark = bg.luminance() < 0.5f
    val palette = LocalAppPalette.current

    val tint = if (read) {
        ChatColors.tickRead(palette, bg, dark)
    } else {
        // onSurfaceVariant is first adjusted to reach at least 3.0 contrast against the
        // background. ChatColors.tick then combines that tone with the palette.
        val deliveredTone = ChatColors.toneWithContrast(MaterialTheme.colorScheme.onSurfaceVariant, bg, 3.0)
        ChatColors.tick(palette, bg, deliveredTone)
    }
    Icon(
        XionIcons.doneAll,
        contentDescription = null,
        modifier = Modifier.size(22.dp),
        tint = tint,
    )
}

/** Строка участника: слева аватар, справа имя и, если известно, время. */
@Composable
private fun MemberRow(m: MessageInfo.Member, at: Instant?, zone: ZoneId, now: Instant) {
    // The 64dp minimum height and 12dp spacing match TimeLine, so both layouts keep the same row
    // rhythm.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar also receives the name and userId, not only the URL.
        UserAvatar(m.avatarUrl, m.name, size = 44.dp, userId = m.userId)
        // weight(1f) gives the text column the remaining width after the avatar, which lets a long
        // name end in an ellipsis instead of pushing the row wider.
        Column(Modifier.weight(1f)) {
            // Only an empty name is replaced by "Участник". A name of spaces alone is shown as it
            // is.
            Text(
                m.name.ifEmpty { "Участник" },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge,
            )
            // Members with no timestamp, such as pending rows, show only their name.
            if (at != null) {
                Text(
                    MessageInfoRules.whenLabel(at, now, zone),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Internal visibility lets other screens in this package reuse the same muted hint style.
 */
@Composable
internal fun Note(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** The progress row shown while the message's info loads. */
@Composable
private fun LoadingRow() {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        // The spinner is kept small with a thin stroke so the loading row stays compact under the
        // preview.
        CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 2.dp)
    }
}

/** The row shown when the info could not be loaded, with a retry. */
@Composable
private fun LoadErrorRow(onRetry: () -> Unit) {
    // The message text and the retry button are stacked and centred in a padded column.
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Note("Не удалось загрузить сведения о сообщении")
        TextButton(onRetry) { Text("Повторить") }
    }
}
