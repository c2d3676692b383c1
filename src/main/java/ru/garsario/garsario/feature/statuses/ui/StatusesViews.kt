/*
 * Compose views for the statuses feature: a full-screen pager that shows one status at a time, a
 * grid of tiles that loads more near its end, a list of authors, and the menus, dialogs and sheets
 * for sharing, deleting, captioning and commenting. In the pager, each page builds a
 * StatusPlayback, remembered per status id. The playback reports when the status has finished. The
 * pager turns that into a scroll to the next page, or into onExhausted after the last page. The
 * caller owns the list, the pager state and the StatusActions callbacks, and these views only read
 * them and report user actions back. The active page writes its pause toggle into the shared
 * StatusPageControl, so outside controls reach whichever page is active.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.ui.platform.DesktopActions
import ru.garsario.garsario.core.util.HumanDate
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.statuses.data.StatusComment
import ru.garsario.garsario.feature.auth.data.UserModel
import ru.garsario.garsario.feature.statuses.data.StatusFeedOps
import ru.garsario.garsario.feature.statuses.data.StatusFeedState
import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.TextButton

/** Пейджер ленты статусов, открытый на [pageIndex]. */
@Composable
internal fun rememberStatusPager(pageIndex: Int, pageCount: () -> Int): PagerState =
    rememberPagerState(initialPage = pageIndex, pageCount = pageCount)

/**
 * Лента статусов по одному на экран: полосы прогресса, медиа, подпись и действия. Фото листается
 * само через [photoSeconds]; после последнего статуса вызывается [onExhausted].
 */
@Composable
internal fun StatusFeedPager(
    statuses: List<StatusItem>,
    pager: PagerState,
    focusId: String?,
    onFocused: () -> Unit,
    presentationAllowed: Boolean,
    muted: Boolean,
    photoSeconds: Int,
    ttlHours: Int,
    onPageSettled: (Int) -> Unit,
    actions: StatusActions,
    pageControl: StatusPageControl,
    onExhausted: () -> Unit,
) {
    // This scope lets the non-suspending onFinished callback launch the animated scroll to the
    // next page.
    val scope = rememberCoroutineScope()
    // Runs again when the focus id or the list changes. With a null focusId nothing happens.
    // Otherwise the pager jumps to the match, and onFocused is called even when the id is missing
    // (index -1). Example: focusId "b" in [a, b, c] gives index 1, so scrollToPage(1) runs and
    // then onFocused is called.
    LaunchedEffect(focusId, statuses) {
        val index = statuses.indexOfFirst { it.id == focusId }
        if (focusId != null) {
            if (index >= 0) pager.scrollToPage(index)
            onFocused()
        }
    }
    // snapshotFlow emits the settled page at start and then on each distinct change, so
    // onPageSettled fires once a swipe comes to rest, not during the drag.
    LaunchedEffect(pager) { snapshotFlow { pager.settledPage }.collect(onPageSettled) }
    Box(Modifier.fillMaxSize()) {
        // Pages are keyed by status id, so a page keeps its remembered playback when items shift
        // position in the list. An index beyond the list falls back to the index itself as the
        // key.
        HorizontalPager(state = pager, key = { statuses.getOrNull(it)?.id ?: it }) { page ->
            val item = statuses.getOrNull(page) ?: return@HorizontalPager
            // active follows currentPage, not the settled page, so activity switches during a
            // swipe. onFinished moves to page + 1 while one exists: with 3 statuses, page 1
            // scrolls to 2, and page 2 calls onExhausted because 3 < 3 fails.
            StatusPage(
                item = item,
                active = page == pager.currentPage,
                presentationAllowed = presentationAllowed,
                muted = muted,
                photoSeconds = photoSeconds,
                ttlHours = ttlHours,
                actions = actions,
                pageControl = pageControl,
                onFinished = {
                    if (page + 1 < statuses.size) scope.launch { pager.animateScrollToPage(page + 1) } else onExhausted()
                },
            )
        }
        // When progressBars returns null, no bar row is drawn at all.
        StatusFeedOps.progressBars(statuses.size, pager.currentPage)?.let { bars ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                // Bars up to and including the current one are lit. For example, current 1 lights
                // bars 0 and 1 and leaves the rest faint.
                repeat(bars.count) { i ->
                    Box(Modifier.weight(1f).height(3.dp).background(if (i <= bars.current) OnDark.text else OnDark.faint, RoundedCornerShape(2.dp)))
                }
            }
        }
    }
}

/**
 * One status page: it owns the playback that drives auto-advance, feeds it the page's active and
 * allowed flags, and overlays the author, age, caption and action row on the media.
 */
@Composable
private fun StatusPage(
    item: StatusItem,
    active: Boolean,
    presentationAllowed: Boolean,
    muted: Boolean,
    photoSeconds: Int,
    ttlHours: Int,
    actions: StatusActions,
    pageControl: StatusPageControl,
    onFinished: () -> Unit,
) {
    // Coroutines launched here, including those from the playback, are cancelled when the page
    // leaves composition.
    val scope = rememberCoroutineScope()
    // The playback outlives recompositions, so it finishes through the latest callback, which
    // sees the current list.
    val currentOnFinished by rememberUpdatedState(onFinished)
    // A new playback is made only when the status id changes, so recompositions with new parameter
    // values keep the running one.
    val playback = remember(item.id) {
        StatusPlayback(
            isPhoto = item.isPhoto,
            mine = item.mine,
            scope = scope,
            photoDurationMs = { StatusPlayback.photoDurationMs(photoSeconds) },
            onViewCounted = { actions.onOpen(item) },
            onFinished = { currentOnFinished() },
        )
    }
    // Disposes the playback when it is replaced for a new id or when the page leaves composition.
    DisposableEffect(playback) { onDispose { playback.dispose() } }
    // Any change in activity or permission is pushed to the playback. The page that most recently
    // became active overwrites pageControl.togglePause, so the outside pause control reaches that
    // page.
    LaunchedEffect(playback, active, presentationAllowed) {
        playback.update(active, presentationAllowed)
        if (active) pageControl.togglePause = { playback.onTap(false) }
    }
    // A tap anywhere on the page goes to the playback as onTap(false), the same call that
    // togglePause makes.
    Box(Modifier.fillMaxSize().background(Color.Black).clickable { playback.onTap(false) }) {
        if (item.isPhoto) {
            // Photo pages pass image readiness and load failure to the playback.
            StoryMediaPicture(item, onReady = playback::onPhotoReady, onFailure = playback::onMediaFailed)
        } else {
            // The video plays in the desktop's own player; the view counts when it is opened.
            StoryMediaPicture(item, thumbnail = true)
            // While a lease is being fetched, the button is disabled, which stops a second open of
            // the same video.
            var opening by remember { mutableStateOf(false) }
            TextButton(
                onClick = {
                    opening = true
                    scope.launch {
                        // A lease failure is swallowed by runCatching: no view is counted and no
                        // file opens. On success, the view is counted before the file is handed to
                        // the desktop.
                        runCatching { Xion.graph.storyMedia().lease(item) }.onSuccess { lease ->
                            actions.onOpen(item)
                            DesktopActions.openFile(lease.file)
                        }
                        // This reset runs after both success and failure, because it follows
                        // runCatching rather than sitting inside onSuccess.
                        opening = false
                    }
                },
                enabled = !opening,
                modifier = Modifier.align(Alignment.Center),
            ) { Icon(XionIcons.playCircleOutline, contentDescription = null, tint = OnDark.icon); Text(if (muted) " Смотреть без звука" else " Смотреть", color = OnDark.text) }
        }
        Column(Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(16.dp)) {
            Text(actions.displayName(item), color = OnDark.text, style = MaterialTheme.typography.titleMedium)
            // Shows the creation stamp and the time left, joined by a dot (see statusAge).
            Text(statusAge(item, ttlHours), color = OnDark.secondary, style = MaterialTheme.typography.bodySmall)
            // The caption line is composed only when cleanCaption is non-null.
            item.cleanCaption?.let { Text(it, color = OnDark.text, modifier = Modifier.padding(top = 6.dp)) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { actions.onToggleLike(item) }) {
                    Icon(if (item.likedByMe) XionIcons.favorite else XionIcons.favoriteBorder, contentDescription = "Нравится", tint = if (item.likedByMe) OnDark.likeRed else OnDark.icon)
                }
                Text("${item.likes}", color = OnDark.text)
                IconButton(onClick = { actions.onComments(item) }) { Icon(XionIcons.chatBubbleOutline, contentDescription = "Комментарии", tint = OnDark.icon) }
                Text("${item.comments}", color = OnDark.text)
                // The view counter appears only on the viewer's own statuses.
                if (item.mine) {
                    Icon(XionIcons.visibilityOutlined, contentDescription = "Просмотры", tint = OnDark.secondary, modifier = Modifier.padding(start = 12.dp, end = 4.dp))
                    Text("${item.views}", color = OnDark.secondary)
                }
                // This weighted empty box pushes the mute and actions buttons to the right edge.
                Box(Modifier.weight(1f))
                IconButton(onClick = actions.onToggleMute) { Icon(if (muted) XionIcons.volumeOff else XionIcons.volumeUp, contentDescription = "Звук", tint = OnDark.icon) }
                // Reports the actions button's window bounds, truncated to whole pixels, under the
                // status id. These bounds can later serve as the menu anchor.
                Box(Modifier.onGloballyPositioned { c ->
                    val r = c.boundsInWindow()
                    actions.onActionsPositioned(item.id, IntRect(r.left.toInt(), r.top.toInt(), r.right.toInt(), r.bottom.toInt()))
                }) {
                    IconButton(onClick = { actions.onActionsClick(item) }) { Icon(XionIcons.moreVert, contentDescription = "Действия", tint = OnDark.icon) }
                }
                // When the page leaves composition or the id changes, the stored bounds for this
                // id are cleared by sending null.
                DisposableEffect(item.id) { onDispose { actions.onActionsPositioned(item.id, null) } }
            }
        }
    }
}

/** «5 мин назад · осталось 3 ч»: сколько статусу и сколько он ещё проживёт. */
private fun statusAge(item: StatusItem, ttlHours: Int): String {
    // A single `now` is used for both parts, so the stamp and the time left agree.
    val now = Instant.now()
    val created = item.createdAt?.let { HumanDate.chatListStamp(it, now) }.orEmpty()
    // expiresAt wins. Without it, expiry is createdAt plus ttlHours, for example 10:00 plus 24 h
    // gives 10:00 the next day. If both are null, nothing is shown for the time left.
    val expires = item.expiresAt ?: item.createdAt?.plus(Duration.ofHours(ttlHours.toLong()))
    // A status past its expiry gets no "left" part, because the negative duration is dropped.
    val left = expires?.let { Duration.between(now, it) }?.takeIf { !it.isNegative }
    // Whole hours are truncated, so 3 h 50 min shows "осталось 3 ч". Under an hour, minutes are
    // shown: 40 min gives "осталось 40 мин", and under one minute gives "осталось 0 мин".
    val leftText = left?.let { if (it.toHours() > 0) "осталось ${it.toHours()} ч" else "осталось ${it.toMinutes()} мин" }
    // Empty parts are dropped, so there is no leading or trailing separator. With neither date
    // known, the result is an empty string.
    return listOf(created, leftText.orEmpty()).filter { it.isNotEmpty() }.joinToString(" · ")
}

/** Сетка статусов: плитка на статус; близко к концу догружает следующую страницу. */
@Composable
internal fun StatusGrid(
    items: List<StatusItem>,
    currentId: String?,
    onOpen: (Int) -> Unit,
    onMenu: (StatusItem) -> Unit,
    onNearEnd: () -> Unit,
    padding: Dp,
) {
    val state = rememberLazyGridState()
    // Restarting on each size change makes the collector use the new item count, and it re-checks
    // the current last visible index at once. An empty grid reports index 0.
    LaunchedEffect(state, items.size) {
        snapshotFlow { state.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect { if (StatusFeedOps.shouldLoadMore(it, items.size)) onNearEnd() }
    }
    // The cell content, and below it the key, span and content-type helpers, are all built from
    // the same list, so they stay in step for each index.
    val content = StatusGridItemContent(items, currentId.orEmpty(), onMenu, onOpen)
    // Adaptive fits as many columns of at least 140 dp as the width allows. For example, 600 dp
    // with 8 dp spacing gives (600 + 8) / (140 + 8), which is 4 columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(140.dp),
        state = state,
        contentPadding = PaddingValues(padding),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each tile takes exactly one cell, and items are keyed by status id, so tiles keep their
        // state when the list shifts.
        items(
            count = items.size,
            key = StatusGridKeyLambda({ _, item -> item.id }, items),
            span = StatusGridSpanLambda({ _, _, _ -> GridItemSpan(1) }, items),
            contentType = StatusGridTypeLambda(items),
        ) { index -> content.invoke(this, index) }
    }
}

/** Плитка статуса в сетке: превью, автор, меню; текущий обведён. */
@Composable
internal fun StatusTile(item: StatusItem, current: Boolean, onMenu: () -> Unit, onOpen: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    // The tile has a fixed 9:16 shape. The current status gets a 3 dp primary border, and the
    // others get a zero-width transparent one.
    Box(
        Modifier.aspectRatio(9f / 16f).clip(shape).background(Color.Black)
            .border(if (current) 3.dp else 0.dp, if (current) MaterialTheme.colorScheme.primary else Color.Transparent, shape)
            .clickable(onClick = onOpen),
    ) {
        StoryMediaPicture(item, thumbnail = true, crop = true)
        // A play icon marks video tiles, since their picture is only a thumbnail.
        if (!item.isPhoto) Icon(XionIcons.playCircleOutline, contentDescription = "Видео", tint = OnDark.icon, modifier = Modifier.align(Alignment.Center))
        Text(item.author.displayName, color = OnDark.text, maxLines = 1, modifier = Modifier.align(Alignment.BottomStart).padding(8.dp))
        IconButton(onClick = onMenu, modifier = Modifier.align(Alignment.TopEnd)) { Icon(XionIcons.moreVert, contentDescription = "Действия", tint = OnDark.icon) }
    }
}

/**
 * A centred spinner filling the available space, in the given colour.
 */
@Composable
internal fun StatusesLoading(color: Color) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = color) }
}

/**
 * An error message with a retry button. onDark switches the text to the light-on-dark palette.
 */
@Composable
internal fun StatusesError(message: String, onDark: Boolean, onRetry: () -> Unit) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = if (onDark) OnDark.text else MaterialTheme.colorScheme.onBackground)
        TextButton(onClick = onRetry) { Text("Повторить") }
    }
}

/**
 * The empty-feed placeholder, with the same onDark colour switch as the error view.
 */
@Composable
internal fun StatusesEmpty(onDark: Boolean) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("Статусов пока нет", color = if (onDark) OnDark.secondary else MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Меню статуса у кнопки «Действия»: переслать, удалить своё, пожаловаться на чужое. */
@Composable
internal fun StatusMenuSheet(
    item: StatusItem,
    canDelete: Boolean,
    anchorRect: IntRect?,
    onDismiss: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit,
    onReport: () -> Unit,
) {
    // Shifts the menu to the anchor's bottom-left corner, so it opens under the actions button. A
    // null anchor leaves it at the parent's origin.
    Box(Modifier.offset { anchorRect?.bottomLeft ?: IntOffset.Zero }) {
        // The menu is always expanded. It closes only by the caller no longer composing this sheet
        // after onDismiss.
        DropdownMenu(expanded = true, onDismissRequest = onDismiss) {
            // Each item dismisses first and then runs its action. Protected media cannot be
            // forwarded, and only other people's statuses can be reported.
            if (!item.protectedMedia) DropdownMenuItem(text = { Text("Переслать в чат") }, onClick = { onDismiss(); onShare() })
            if (canDelete) DropdownMenuItem(text = { Text("Удалить") }, onClick = { onDismiss(); onDelete() })
            if (!item.mine) DropdownMenuItem(text = { Text("Пожаловаться") }, onClick = { onDismiss(); onReport() })
        }
    }
}

@Composable
internal fun DeleteStatusDialog(item: StatusItem, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // The wording depends on the media type. Confirming closes the dialog before onConfirm runs.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (item.isPhoto) "Удалить фото?" else "Удалить ролик?") },
        text = { Text("Статус исчезнет у всех, кто его видит.") },
        confirmButton = { TextButton(onClick = { onDismiss(); onConfirm() }) { Text("Удалить", color = MaterialTheme.colorScheme.error) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/** Подпись к новому статусу; `null` в [onSubmit] — отказ от публикации. */
@Composable
internal fun CaptionDialog(
    isPhoto: Boolean,
    caption: String,
    onCaptionChange: (String) -> Unit,
    publicAudience: Boolean,
    publicationError: String?,
    publishing: Boolean,
    onSubmit: (String?) -> Unit,
) {
    // Tapping outside the dialog is ignored while publishing. Otherwise it counts as cancelling,
    // with null.
    AlertDialog(
        onDismissRequest = { if (!publishing) onSubmit(null) },
        title = { Text(if (isPhoto) "Новое фото" else "Новый ролик") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Input is cut to 300 characters, so a longer paste keeps only its first 300.
                OutlinedTextField(
                    value = caption,
                    onValueChange = { onCaptionChange(it.take(300)) },
                    label = { Text("Подпись") },
                    enabled = !publishing,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Tells the user who will see the status, based on publicAudience.
                Text(if (publicAudience) "Увидят все пользователи" else "Увидят ваши контакты", style = MaterialTheme.typography.bodySmall)
                publicationError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // Publish and cancel are both disabled while publishing. Confirm passes the
                // caption as typed, even if it is blank.
                if (publishing) CircularProgressIndicator()
            }
        },
        confirmButton = { TextButton(onClick = { onSubmit(caption) }, enabled = !publishing) { Text("Опубликовать") } },
        dismissButton = { TextButton(onClick = { onSubmit(null) }, enabled = !publishing) { Text("Отмена") } },
    )
}

/** Выбор чата, куда переслать статус. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ShareSheet(chats: List<ChatSummary>, onDismiss: () -> Unit, onChatSelected: (ChatSummary) -> Unit) {
    // One row per chat, keyed by chat id, and the row content is built by ShareSheetItemContent.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Text("Переслать в чат", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(16.dp))
        LazyColumn { items(chats.size, key = { chats[it].id }) { ShareSheetItemContent(chats, it, onChatSelected) } }
    }
}

/** Комментарии к статусу: список, удаление с подтверждением, поле ввода. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CommentsSheet(
    thread: CommentsState,
    events: Flow<CommentsEvent>,
    canDelete: (StatusComment) -> Boolean,
    onClose: () -> Unit,
    onSend: (String) -> Unit,
    onDelete: (StatusComment) -> Unit,
) {
    // The draft resets when the sheet moves to another status. The notice and the pending deletion
    // are not keyed and persist across that change.
    var text by remember(thread.item.id) { mutableStateOf("") }
    var notice by remember { mutableStateOf<String?>(null) }
    var confirm by remember { mutableStateOf<StatusComment?>(null) }
    // Sent clears the draft and any notice. A Message only sets the notice and keeps the draft, so
    // the user can resend it.
    LaunchedEffect(events) {
        events.collect { e ->
            when (e) {
                CommentsEvent.Sent -> { text = ""; notice = null }
                is CommentsEvent.Message -> notice = e.text
            }
        }
    }
    ModalBottomSheet(onDismissRequest = onClose) {
        Column(Modifier.padding(16.dp)) {
            Text("Комментарии", style = MaterialTheme.typography.titleMedium)
            // The spinner shows only when nothing is loaded yet, so a reload keeps the old
            // comments on screen. The list's non-filling weight lets it shrink to its content but
            // not push out the input row.
            when {
                thread.loading && thread.items.isEmpty() -> CircularProgressIndicator(Modifier.padding(16.dp))
                thread.items.isEmpty() -> Text("Комментариев пока нет", modifier = Modifier.padding(vertical = 16.dp))
                else -> LazyColumn(Modifier.weight(1f, fill = false)) {
                    items(thread.items.size, key = { thread.items[it].id }) { i ->
                        val c = thread.items[i]
                        // Delete only records the comment. The confirmation dialog below performs
                        // the actual onDelete.
                        CommentRow(comment = c, canDelete = canDelete(c), onDelete = { confirm = c })
                    }
                }
            }
            notice?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(value = text, onValueChange = { text = it }, label = { Text("Комментарий") }, modifier = Modifier.weight(1f), enabled = !thread.sending)
                // Sending needs non-blank text and no send in flight. The raw text is passed
                // untrimmed, and the field clears only on a Sent event.
                IconButton(onClick = { onSend(text) }, enabled = text.isNotBlank() && !thread.sending) { Icon(XionIcons.send, contentDescription = "Отправить") }
            }
        }
    }
    // Confirming clears the pending comment before calling onDelete, so the dialog closes even if
    // deletion fails.
    confirm?.let { c ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            title = { Text("Удалить комментарий?") },
            confirmButton = { TextButton(onClick = { confirm = null; onDelete(c) }) { Text("Удалить") } },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text("Отмена") } },
        )
    }
}

/** Строка комментария: автор, время, текст и удаление для автора или админа. */
@Composable
internal fun CommentRow(comment: StatusComment, canDelete: Boolean, onDelete: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f)) {
            // Gives a header such as "name · stamp", with the stamp omitted when createdAt is
            // null.
            Text(
                comment.author.displayName + (comment.createdAt?.let { " · " + HumanDate.chatListStamp(it) } ?: ""),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(comment.text)
        }
        if (canDelete) IconButton(onClick = onDelete) { Icon(XionIcons.deleteOutline, contentDescription = "Удалить") }
    }
}

/**
 * Список вкладки: шапка (аудитория, редактор), «Мой статус» и авторы, чьи статусы есть в ленте,
 * непросмотренные с кольцом; состояния загрузки, ошибки и пустой ленты.
 */
@Composable
internal fun StatusAuthorList(
    feed: StatusFeedState,
    seen: Set<String>,
    names: Map<String, String>,
    me: UserModel?,
    padding: PaddingValues,
    header: @Composable () -> Unit,
    onAddStatus: () -> Unit,
    onRetry: () -> Unit,
    onAuthor: (StatusAuthorGroup) -> Unit,
) {
    // Grouping is recomputed only when the feed's item list changes, not on every recomposition.
    val groups = remember(feed.items) { statusAuthors(feed.items) }
    // With no signed-in user, me?.id is null and no group matches, so the own row offers adding a
    // status.
    val mine = groups.firstOrNull { it.latest.author.id == me?.id }
    LazyColumn(contentPadding = padding) {
        item { header() }
        item {
            // Without an own group, the row starts adding a status. With one, it opens that group
            // and shows its size, for example "3 в ленте".
            AuthorRow(
                avatarUrl = me?.avatarUrl, title = "Мой статус", name = me?.fullName.orEmpty(),
                subtitle = if (mine == null) "Добавить фото или видео" else "${mine.items.size} в ленте",
                userId = me?.id, unseen = false,
                onClick = { if (mine == null) onAddStatus() else onAuthor(mine) },
            )
        }
        when {
            // Only the first matching case shows. Loading and error appear only when there are no
            // groups at all; otherwise the empty text appears when no author but the user has
            // statuses.
            feed.loading && groups.isEmpty() -> item { StatusesLoading(MaterialTheme.colorScheme.primary) }
            feed.error != null && groups.isEmpty() -> item { StatusesError(feed.error, false, onRetry) }
            groups.none { it != mine } -> item { StatusesEmpty(false) }
        }
        // Other authors follow in group order. The own group is left out because it already has
        // its row above.
        items(groups.filter { it != mine }.size) { i ->
            val group = groups.filter { it != mine }[i]
            val author = group.latest.author
            AuthorRow(
                avatarUrl = author.avatarUrl,
                title = names[author.id] ?: author.displayName,
                subtitle = group.latest.createdAt?.let { HumanDate.chatListStamp(it) }.orEmpty(),
                userId = author.id.ifBlank { null },
                unseen = !group.seen(seen),
                onClick = { onAuthor(group) },
            )
        }
    }
}

/**
 * The ring is always drawn 2 dp wide, transparent when seen, so the avatar does not shift when the
 * seen state changes. name defaults to title for the avatar, and the subtitle is hidden when
 * empty.
 */
@Composable
private fun AuthorRow(avatarUrl: String?, title: String, subtitle: String, userId: String?, unseen: Boolean, onClick: () -> Unit, name: String = title) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.border(2.dp, if (unseen) MaterialTheme.colorScheme.primary else Color.Transparent, RoundedCornerShape(50)).padding(3.dp),
        ) { UserAvatar(avatarUrl, name, 48.dp, userId = userId) }
        Column(Modifier.padding(start = 12.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            if (subtitle.isNotEmpty()) Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
