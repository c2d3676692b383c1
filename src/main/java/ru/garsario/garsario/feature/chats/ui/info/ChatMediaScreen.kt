/*
 * Renders a chat's media browser from the index that ChatInfoViewModel exposes through mediaIndex,
 * with three tab bodies that each read one list of that index. The index is null until its first
 * emission, and meanwhile the tab row is drawn but the body shows a loading note. A grid tap
 * stores the item in the open state, which drives a video or photo viewer dialog drawn after the
 * Scaffold. Links go to the platform URI handler, and files go to openAndReport along with the
 * file opener and the snackbar.
 */
package ru.garsario.garsario.feature.chats.ui.info

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.app.nav.ChatInfoRoute
import ru.garsario.garsario.app.nav.ChatMediaRoute
import ru.garsario.garsario.feature.chats.ui.chat.Note
import ru.garsario.garsario.feature.chats.ui.chat.showSnack
import ru.garsario.garsario.feature.chats.ui.media.MediaRules
import ru.garsario.garsario.feature.chats.ui.media.common.rememberChatMedia
import ru.garsario.garsario.feature.chats.ui.media.view.PhotoViewerDialog
import ru.garsario.garsario.feature.chats.ui.media.view.VideoPlayerDialog
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.GalleryItem
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton

/**
 * The media of one chat in three tabs: photos and videos by month, links, files. With
 * [ChatMediaRoute.starred] only those of the messages in the favourites.
 */
@Composable
internal fun ChatMediaScreen(args: ChatMediaRoute, nav: NavHostController) {
    // The key includes the chat id, so each chat gets its own view model entry. The factory
    // receives a ChatInfoRoute built from this route's id and title, without the starred flag.
    val vm = xionViewModel<ChatInfoViewModel, ChatInfoViewModel.Factory>(key = "chat-media:${args.chatId}") {
        it.create(ChatInfoRoute(args.chatId, args.title))
    }
    // Keyed on vm and starred, so a change of the starred flag builds a new flow. The value starts
    // as null, which the body treats as loading.
    val index by remember(vm, args.starred) { vm.mediaIndex(args.starred) }.collectAsState(null)
    // Plain remember keeps the chosen tab and the open viewer across recomposition only; unlike
    // rememberSaveable, it does not save them when the activity is recreated.
    var tab by remember { mutableStateOf(MediaTab.Media) }
    var open by remember { mutableStateOf<GalleryItem?>(null) }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val opener = rememberChatMedia().fileOpener()
    val uri = LocalUriHandler.current
    androidx.compose.material3.Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (args.starred) "Избранное" else args.title.ifBlank { "Медиа" }) },
                navigationIcon = { IconButton({ nav.popBackStack() }) { Icon(XionIcons.arrowBack, "Назад") } },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The selected index is the enum ordinal, so the order of the MediaTab entries is the
            // order of the tabs on screen.
            TabRow(selectedTabIndex = tab.ordinal) {
                MediaTab.entries.forEach { t ->
                    Tab(selected = t == tab, onClick = { tab = t }, text = { Text(t.title) })
                }
            }
            // Copied to a local val so the null check below can smart-cast, which the delegated
            // property does not allow.
            val idx = index
            if (idx == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Note("Загрузка…") }
                // Leaves the Column early, so the tab row stays visible while no tab body is
                // drawn.
                return@Column
            }
            when (tab) {
                MediaTab.Media -> if (idx.media.isEmpty()) Note("Здесь пока нет фото и видео") else {
                    val items = idx.media
                    // Rebuilt only when the items list changes; a tapped cell stores its
                    // GalleryItem in open.
                    val cell = remember(items) { MediaGridItemContent(items) { open = it } }
                    // Adaptive columns of at least 112dp: on a 360dp wide screen, 360 / 112 gives
                    // 3 columns, each stretched to 120dp.
                    LazyVerticalGrid(GridCells.Adaptive(112.dp), Modifier.fillMaxSize()) {
                        items(
                            count = items.size,
                            key = MediaGridItemKey({ it.key }, items),
                            span = MediaGridItemSpan({ GridItemSpan(1) }, items),
                            contentType = MediaGridContentType({ if (it.isVideo) "video" else "image" }, items),
                        ) { i -> cell(this, i) }
                    }
                }
                MediaTab.Links -> if (idx.links.isEmpty()) Note("Ссылок пока нет") else LazyColumn(Modifier.fillMaxSize()) {
                    items(idx.links.size, key = { idx.links[it].key }) { i ->
                        val link = idx.links[i]
                        // A tap opens the URL through the platform URI handler, and runCatching
                        // drops any exception, so a URL with no handler does nothing.
                        ListItem(
                            headlineContent = { Text(link.url, maxLines = 2, overflow = TextOverflow.Ellipsis) },
                            supportingContent = { Text(link.message.senderName) },
                            modifier = Modifier.clickable { runCatching { uri.openUri(link.url) } },
                        )
                    }
                }
                MediaTab.Docs -> if (idx.docs.isEmpty()) Note("Файлов пока нет") else LazyColumn(Modifier.fillMaxSize()) {
                    items(idx.docs.size, key = { idx.docs[it].key }) { i ->
                        val doc = idx.docs[i]
                        // When MediaRules.displayName gives null, the row falls back to a generic
                        // file label.
                        ListItem(
                            headlineContent = { Text(MediaRules.displayName(doc.attachment.name) ?: "Файл", maxLines = 1) },
                            supportingContent = { Text(doc.message.senderName, color = MaterialTheme.colorScheme.onSurfaceVariant) },
                            leadingContent = { Icon(XionIcons.descriptionOutlined, null) },
                            modifier = Modifier.fillMaxWidth().clickable { openAndReport(opener, doc, scope, snackbar, ::showSnack) },
                        )
                    }
                }
            }
        }
    }
    // Both dialogs clear open on dismiss, which removes them on the next recomposition.
    open?.let { item ->
        if (item.isVideo) {
            VideoPlayerDialog(item.attachment, onDismiss = { open = null })
        } else {
            // The photo viewer gets only the images, so the start page is the tapped item's
            // position among them, not in the mixed grid: with video, photo A, photo B, tapping B
            // gives index 1.
            val images = index?.media.orEmpty().filter { !it.isVideo }
            // indexOf gives -1 if the item is no longer in the current index, and coerceAtLeast
            // turns that into 0, the first photo.
            PhotoViewerDialog(images.map { it.attachment }, images.indexOf(item).coerceAtLeast(0), onDismiss = { open = null })
        }
    }
}
