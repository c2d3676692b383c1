/*
 * Shows a full-screen gallery of a chat's photos and videos, built from the chat's newest messages
 * and kept in step as that feed changes. A pager shows one item at a time. The current item's key
 * is kept apart from the page index, so when the list changes the dialog returns to the same item,
 * and it closes when nothing is left. A top bar offers the actions GalleryRules allows for the
 * current message, a bottom strip of thumbnails scrolls the pager, and nested dialogs handle video
 * playback, forwarding and delete confirmation. The save, show-in-folder and favourite functions
 * at the end launch in a given scope and report through a snack.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.ui.media.common.MediaSnackPopup
import ru.garsario.garsario.feature.chats.ui.media.common.MediaSnackState
import ru.garsario.garsario.feature.chats.ui.media.view.AttachmentMenuTexts
import ru.garsario.garsario.feature.chats.ui.media.view.MediaFileOpener
import ru.garsario.garsario.feature.chats.ui.media.view.PagerArrows
import ru.garsario.garsario.feature.chats.ui.media.view.VideoPlayerDialog
import ru.garsario.garsario.feature.chats.ui.media.view.ZoomableImage
import ru.garsario.garsario.feature.chats.ui.media.view.rememberVideoFrame
import ru.garsario.garsario.ui.MediaDialog
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.TextButton

/** How many of the chat's newest messages the gallery looks through. */
private const val GALLERY_LIMIT = 5000

/**
 * The chat's photos and videos as one strip, opened on [start] of [origin]: pages with zoom, the
 * author and time, the actions the chat allows (reply, forward, favourites, save, show in folder,
 * show in chat, delete) and a strip of thumbnails.
 */
@Composable
fun ChatGalleryDialog(origin: ChatMessage, start: Attachment, onDismiss: () -> Unit) {
    val services = rememberGalleryServices()
    val host = LocalChatGalleryHost.current
    val scope = rememberCoroutineScope()
    val snack = remember { MediaSnackState() }
    // This flag is shared by save and show in folder. While either runs, both buttons are
    // disabled, and another call returns at once.
    val busy = remember { mutableStateOf(false) }
    // It is kept per origin message and handed to the mapped flow together with origin.
    val seenOrigin = remember(origin.id) { Ref.BooleanRef() }
    // The feed is rebuilt only when the chat changes.
    val feed = remember(origin.chatId) {
        ChatGalleryMappedFlow(services.messages().feed(origin.chatId, GALLERY_LIMIT), seenOrigin, origin)
    }
    // Until the feed emits, the list is GalleryRules.collect applied to no messages and the
    // origin.
    val items by feed.collectAsState(GalleryRules.collect(emptyList(), origin))
    // The page count lambda and the key sync collector read this holder, so they see the newest
    // list without being recreated.
    val latest = rememberUpdatedState(items)
    // The key, not the page number, identifies what is on screen. It starts at the tapped
    // attachment of origin.
    val currentKey = remember { mutableStateOf<String?>(GalleryItem.keyOf(origin.id, start.url)) }
    // The first page is looked up by key, and a key that is not found (-1) opens page 0. The count
    // lambda reads latest, so it follows list changes.
    val pager = rememberPagerState(GalleryRules.indexOf(items, currentKey.value).coerceAtLeast(0)) { latest.value.size }
    val favorites by services.favorites().ids.collectAsState(emptySet())
    var forwarding by remember { mutableStateOf<ChatMessage?>(null) }
    var deleting by remember { mutableStateOf<ChatMessage?>(null) }
    var video by remember { mutableStateOf<Attachment?>(null) }
    // Every change of the current page is passed to GalleryKeySyncCollector together with latest
    // and currentKey.
    LaunchedEffect(pager) { snapshotFlow { pager.currentPage }.collect(GalleryKeySyncCollector(latest, currentKey)) }
    // A new list keeps the item on screen where it is, or the nearest page when it is gone.
    LaunchedEffect(items) {
        val page = GalleryRules.reconcile(items, currentKey.value, pager.currentPage)
        // An empty list closes the dialog. Otherwise scrollToPage jumps without animation, and
        // only when the page actually differs.
        if (items.isEmpty()) onDismiss() else if (page != pager.currentPage) pager.scrollToPage(page)
    }
    val current = items.getOrNull(pager.currentPage)
    MediaDialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // Pages are keyed by item key, so a page keeps its state when items shift. An index
            // with no item falls back to the index itself.
            HorizontalPager(pager, Modifier.fillMaxSize(), key = { items.getOrNull(it)?.key ?: it }) { page ->
                val item = items.getOrNull(page) ?: return@HorizontalPager
                if (item.isVideo) {
                    // A video page shows only its poster and a play icon, and a click opens the
                    // separate player dialog.
                    Box(Modifier.fillMaxSize().clickable(onClickLabel = GalleryTexts.PLAY_VIDEO) { video = item.attachment }, contentAlignment = Alignment.Center) {
                        rememberVideoFrame(item.attachment).model?.let {
                            coil3.compose.AsyncImage(it, null, Modifier.fillMaxSize())
                        }
                        Icon(XionIcons.PlayCircleFill, GalleryTexts.PLAY_VIDEO, Modifier.size(72.dp), Color.White)
                    }
                } else {
                    // active is true only for the page that is on screen.
                    ZoomableImage(item.attachment, active = pager.currentPage == page)
                }
            }
            PagerArrows(pager, tint = Color.White, background = Color.Black.copy(alpha = 0.45f))
            current?.let { item ->
                val m = item.message
                // Without a host, the user id is null, admin is false and writing is off, so
                // GalleryRules decides without chat context.
                val actions = GalleryRules.actions(m, host?.myId, host?.isAdmin == true, host != null && !host.readOnly)
                Row(
                    Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.45f)).padding(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onDismiss) { Icon(XionIcons.arrowBack, GalleryTexts.BACK, tint = Color.White) }
                    Column(Modifier.weight(1f)) {
                        Text(GalleryRules.author(m, host?.myId), color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(GalleryRules.dateTime(m.createdAt), color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.labelMedium)
                    }
                    // Reply and show in chat hand the message to the host and then close the
                    // gallery.
                    if (actions.reply) IconButton({ host?.reply(m); onDismiss() }) { Icon(XionIcons.replyOutlined, GalleryTexts.REPLY_LONG, tint = Color.White) }
                    if (actions.forward) IconButton({ forwarding = m }) { Icon(XionIcons.forwardOutlined, GalleryTexts.FORWARD, tint = Color.White) }
                    // The icon and its label follow whether the message id is in the collected
                    // favourites set.
                    if (actions.favorite) IconButton(ToggleFavoriteAction(scope, services, m, snack)) {
                        Icon(
                            if (m.id in favorites) XionIcons.favorite else XionIcons.favoriteBorder,
                            if (m.id in favorites) GalleryTexts.FAVORITE_REMOVE else GalleryTexts.FAVORITE_ADD,
                            tint = Color.White,
                        )
                    }
                    // busy disables both file buttons while either of them is running.
                    IconButton(SaveAction(scope, busy, services, item, snack), enabled = !busy.value) {
                        Icon(XionIcons.backupCloudUpload, GalleryTexts.SAVE, tint = Color.White)
                    }
                    IconButton(ShowInFolderAction(scope, busy, services, item, snack), enabled = !busy.value) {
                        Icon(XionIcons.openInNew, AttachmentMenuTexts.SHOW_IN_FOLDER, tint = Color.White)
                    }
                    if (actions.showInChat) IconButton({ host?.showInChat(m); onDismiss() }) { Icon(XionIcons.chatBubbleOutline, GalleryTexts.SHOW_IN_CHAT, tint = Color.White) }
                    if (actions.delete) IconButton({ deleting = m }) { Icon(XionIcons.deleteOutline, GalleryTexts.DELETE, tint = Color.White) }
                }
            }
            val scheme = MaterialTheme.colorScheme
            // The content lambda is remembered per list and page, so it is rebuilt when either
            // changes. A tap animates the pager to that index.
            val thumb = remember(items, pager.currentPage) {
                ThumbStripItemContent(items, pager.currentPage, scheme) { index -> scope.launch { pager.animateScrollToPage(index) } }
            }
            LazyRow(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.Black.copy(alpha = 0.45f)),
                contentPadding = PaddingValues(8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
            ) {
                // Thumbnails use the same item keys as the pages.
                items(count = items.size, key = ThumbKeyFunction({ _, item -> item.key }, items), contentType = ThumbStripKey(items)) { index ->
                    thumb(this, index)
                }
            }
            MediaSnackPopup(snack)
        }
    }
    video?.let { VideoPlayerDialog(it, onDismiss = { video = null }) }
    forwarding?.let { m ->
        val targets = remember(m) { host?.forwardTargets().orEmpty() }
        AlertDialog(
            onDismissRequest = { forwarding = null },
            title = { Text(GalleryTexts.FORWARD) },
            text = {
                LazyColumn(Modifier.heightIn(max = 400.dp)) {
                    items(targets.size) { i ->
                        val target = targets[i]
                        ListItem(
                            headlineContent = { Text(target.title ?: "Чат") },
                            modifier = Modifier.clickable {
                                // The picker closes before forward is called, and the snack names
                                // the chosen chat.
                                forwarding = null
                                host?.forward(target, m)
                                snack.show(GalleryTexts.forwarding(target.title))
                            },
                        )
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton({ forwarding = null }) { Text("Отмена") } },
        )
    }
    // The delete text is given the message's attachment count. Only the confirm button calls the
    // host, and it clears the dialog first.
    deleting?.let { m ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text(GalleryTexts.DELETE_TITLE) },
            text = { Text(GalleryTexts.deleteText(m.attachments.size)) },
            confirmButton = { TextButton({ deleting = null; host?.delete(m) }) { Text(GalleryTexts.DELETE) } },
            dismissButton = { TextButton({ deleting = null }) { Text("Отмена") } },
        )
    }
}

/** Saves the item's file where the user picks and tells how it went. */
internal fun save(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    services: GalleryEntryPoint,
    item: GalleryItem,
    snack: MediaSnackState,
) {
    // A call made while busy is true is dropped, not queued.
    if (busy.value) return
    busy.value = true
    scope.launch {
        try {
            // Canceled shows nothing, and a failure shows its own message.
            when (val result = services.files().saveAsResult(item.attachment)) {
                MediaFileOpener.SaveResult.Saved -> snack.show("Сохранено")
                MediaFileOpener.SaveResult.Canceled -> Unit
                is MediaFileOpener.SaveResult.Failed -> snack.show(result.message)
            }
        } finally {
            // finally clears busy even if saving throws or the scope is cancelled, so the buttons
            // come back.
            busy.value = false
        }
    }
}

/** Shows the item's file in its folder, downloading it first when needed. */
internal fun showInFolder(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    services: GalleryEntryPoint,
    item: GalleryItem,
    snack: MediaSnackState,
) {
    // This follows the same busy rule as save, so the two cannot overlap.
    if (busy.value) return
    busy.value = true
    scope.launch {
        try {
            // A false result from the file service is the only case reported.
            if (!services.files().showInFolder(item.attachment)) snack.show(AttachmentMenuTexts.SHOW_FAILED)
        } finally {
            busy.value = false
        }
    }
}

/** Puts the message in the favourites or takes it out, and says which. */
internal fun toggleFavorite(
    scope: CoroutineScope,
    services: GalleryEntryPoint,
    message: ChatMessage,
    snack: MediaSnackState,
) {
    scope.launch {
        // toggle returns true when the message was added, and that chooses the snack text.
        val added = services.favorites().toggle(message.id)
        snack.show(if (added) GalleryTexts.FAVORITE_ADDED else GalleryTexts.FAVORITE_REMOVED)
    }
}
