/*
 * Draws the family feed screen from the view model's UiState: a top bar with shortcuts to events,
 * voting, announcements and families, a create-post button, and a body that is a spinner, an error
 * with retry, an empty placeholder or a paged post list under pull-to-refresh. FeedTab keeps two
 * pieces of local Compose state, the post awaiting delete confirmation and the photo being viewed.
 * Both open overlays that are drawn after the Scaffold, so they appear on top of it. FeedList
 * renders the posts and relies on LoadMoreWhenNearEnd to request the next page when the end of the
 * list comes into view. Reports go to a separate report view model, and its results appear in the
 * same snackbar.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.app.nav.AnnouncementsRoute
import ru.garsario.garsario.app.nav.CommentsRoute
import ru.garsario.garsario.app.nav.CreatePostRoute
import ru.garsario.garsario.app.nav.EventsListRoute
import ru.garsario.garsario.app.nav.FamiliesHubRoute
import ru.garsario.garsario.app.nav.VotingRoute
import ru.garsario.garsario.feature.feed.data.Post
import ru.garsario.garsario.feature.safety.data.ReportTarget
import ru.garsario.garsario.feature.settings.ui.TooltipIconButton
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.safety.ui.ReportFlowHost
import ru.garsario.garsario.feature.safety.ui.ReportViewModel
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.FloatingActionButton
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.Scaffold
import ru.garsario.garsario.ui.motion.TextButton

/** За сколько элементов до конца списка начинать догрузку. */
private const val LOAD_MORE_AHEAD = 3

/**
 * Entry point of the tab. It starts the view model once on entry, turns its messages into
 * snackbars, and routes every user action either to the view model or to navigation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedTab(nav: NavHostController) {
    val vm = xionViewModel<FeedViewModel>()
    val state by vm.state.collectAsStateWithLifecycle()
    // Wrapping the lookup in remember fetches the counts flow once per composition instead of on
    // every recomposition.
    val eventsSoon by remember { Xion.graph.eventBadges().counts }.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }

    /** Запись, ожидающая подтверждения удаления. */
    var deleting by remember { mutableStateOf<PostItem?>(null) }
    /** `(пост, стартовый индекс)` — полноэкранный просмотр фото. */
    var viewing by remember { mutableStateOf<Pair<Post, Int>?>(null) }
    /** Обработчик жалоб — один на ленту, с ключом `report:feed`. */
    val reportVm = xionViewModel<ReportViewModel>("report:feed")
    val scope = rememberCoroutineScope()

    // The Unit key runs onShown only when FeedTab enters composition. Leaving the tab and
    // returning runs it again.
    LaunchedEffect(Unit) { vm.onShown() }
    // showSnackbar suspends until the current snackbar is gone, so bursts of messages are shown
    // one after another rather than dropped.
    LaunchedEffect(vm) { vm.messages.collect { snackbar.showSnackbar(it) } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { TopBarTitle() },
                actions = {
                    // The badge counts the events of the next days chosen in the events settings.
                    BadgedBox(badge = { if (eventsSoon.window > 0) Badge { Text("${eventsSoon.window}") } }) {
                    // launchSingleTop keeps repeated taps from stacking several copies of the same
                    // screen. beforeOpenEvents runs before navigation starts.
                    TooltipIconButton(XionIcons.eventOutlined, "Мероприятия", onClick = {
                        vm.beforeOpenEvents()
                        nav.navigate(EventsListRoute) { launchSingleTop = true }
                    })
                    }
                    // The other family sections open like the events, for all of one's families.
                    TooltipIconButton(XionIcons.howToVoteOutlined, "Голосования", onClick = { nav.navigate(VotingRoute) { launchSingleTop = true } })
                    // Announcements keep the active family (set when its chat was opened): they are posted there.
                    TooltipIconButton(XionIcons.notificationsActiveOutlined, "Объявления", onClick = { nav.navigate(AnnouncementsRoute) { launchSingleTop = true } })
                    TooltipIconButton(XionIcons.FamilyRestroomOutlined, "Семьи", onClick = { nav.navigate(FamiliesHubRoute) { launchSingleTop = true } })
                },
            )
        },
        snackbarHost = { androidx.compose.material3.SnackbarHost(snackbar) },
        floatingActionButton = {
            FloatingActionButton(onClick = { nav.navigate(CreatePostRoute()) { launchSingleTop = true } }) {
                CreatePostIcon()
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            // Branch order matters. Not loaded with no error gives the spinner, and not loaded
            // with an error gives the full-screen retry. Once loaded, the list is shown even if
            // state.error is set, so a failed refresh keeps the posts already on screen.
            when {
                !state.loaded && state.error == null -> CenterProgress()
                !state.loaded -> {
                    val failed = state.error
                    // A null error still reaches feedErrorText here, because this branch only
                    // requires loaded to be false.
                    ErrorRetry(feedErrorText(failed), onRetry = PullRefreshActionCopy(vm), refreshing = state.refreshing)
                }
                else -> PullToRefreshBox(
                    isRefreshing = state.refreshing,
                    onRefresh = PullRefreshAction(vm),
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // The empty state stays inside PullToRefreshBox, so the user can still pull to
                    // refresh a feed with no posts.
                    if (state.posts.isEmpty()) {
                        EmptyFeed()
                    } else {
                        // Deleting and photo viewing only set local state here. The actual dialog
                        // and viewer are composed at the end of FeedTab.
                        FeedList(
                            state = state,
                            onLike = { vm.toggleLike(it.post.id) },
                            onComments = { nav.navigate(CommentsRoute(it.post.id)) { launchSingleTop = true } },
                            onDelete = { deleting = it },
                            // Полноэкранный просмотр с индексом нажатого фото.
                            onOpenPhoto = { it, index -> viewing = it.post to index },
                            onLoadMore = vm::loadMore,
                            // Жалоба на пост; пустое имя автора не передаём.
                            onReport = { item ->
                                reportVm.start(
                                    ReportTarget(
                                        ReportTargetType.Post,
                                        item.post.id,
                                        item.post.author.id,
                                        item.post.author.name.ifBlank { null },
                                    ),
                                )
                            },
                        )
                    }
                }
            }
        }
    }

    // Confirm clears deleting before calling delete, so the dialog closes immediately and cannot
    // fire twice for the same post.
    deleting?.let { item ->
        ConfirmDeletePost(
            mine = item.mine,
            onConfirm = { deleting = null; vm.delete(item.post.id) },
            onDismiss = { deleting = null },
        )
    }
    // The report host reports its outcome through a plain callback, so the suspending showSnackbar
    // has to be launched in the remembered scope.
    ReportFlowHost(reportVm) { msg -> scope.launch { snackbar.showSnackbar(msg) } }
    // Closing the viewer sets viewing back to null, which removes the viewer from composition.
    viewing?.let { (post, index) -> PhotoViewer(post.photos, index) { viewing = null } }
}

/**
 * Shows the posts followed by one optional footer. The footer is a spinner while more posts load,
 * or a retry row after a failed page. The list state is remembered here, so scroll position
 * survives recompositions of this list.
 */
@Composable
private fun FeedList(
    state: FeedViewModel.UiState,
    onLike: (PostItem) -> Unit,
    onComments: (PostItem) -> Unit,
    onDelete: (PostItem) -> Unit,
    onOpenPhoto: (PostItem, Int) -> Unit,
    onLoadMore: () -> Unit,
    onReport: (PostItem) -> Unit = {},
) {
    val listState = rememberLazyListState()
    /** Ключи постов, видимых сейчас на экране. */
    val visiblePostIds = remember(listState) {
        // derivedStateOf recomputes the key set on scroll but only notifies readers when the set
        // actually changes. The set can also contain the footer's "more" key.
        derivedStateOf { listState.layoutInfo.visibleItemsInfo.map { it.key }.toSet() }
    }

    // Automatic paging stops at the end of the feed, while a page is loading, and after a failed
    // page. After a failure, only the footer button loads again.
    LoadMoreWhenNearEnd(listState, enabled = !state.endReached && !state.moreFailed && !state.loadingMore, onLoadMore)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(bottom = 88.dp),
    ) {
        // Keys are post ids, so item state follows its post when the list changes. Lazy lists
        // reject duplicate keys, so every id in posts must be unique.
        items(state.posts.size, key = { state.posts[it].post.id }) { index ->
            with(FeedListItemContent(state.posts, onLike, onComments, onDelete, onOpenPhoto, onReport, visiblePostIds)) { invoke(index) }
        }
        // loadingMore wins over moreFailed. Both footers share the key "more", and only one of
        // them is ever present.
        if (state.loadingMore) item(key = "more") { CenterProgress() }
        else if (state.moreFailed) item(key = "more") {
            /** Тихий дисклеймер и кнопка повторной дозагрузки. */
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                Text("Старые записи не загрузились", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // This button calls onLoadMore directly and ignores the enabled flag, which is how
                // paging resumes after moreFailed.
                TextButton(onClick = onLoadMore) { LoadMoreLabel() }
            }
        }
    }
}

/**
 * Watches the list layout and calls onLoadMore when the last visible item is close to the end and
 * paging is enabled.
 */
@Composable
private fun LoadMoreWhenNearEnd(listState: LazyListState, enabled: Boolean, onLoadMore: () -> Unit) {
    val nearEnd by remember(listState) {
        derivedStateOf {
            val info = listState.layoutInfo
            // An empty layout counts as not near the end. With 20 items in total (the footer
            // counts too), the threshold is 20 - 1 - 3 = 16, so the call fires once the item at
            // index 16 is visible.
            val last = info.visibleItemsInfo.lastOrNull() ?: return@derivedStateOf false
            // Догружаем, когда до конца осталось не больше [LOAD_MORE_AHEAD] элементов.
            last.index >= info.totalItemsCount - 1 - LOAD_MORE_AHEAD
        }
    }
    // The effect reruns only when nearEnd or enabled changes. If the list is still near the end
    // when enabled turns true again after a page, it asks for another page at once.
    LaunchedEffect(nearEnd, enabled) { if (nearEnd && enabled) onLoadMore() }
}

/** Пустая лента — большой [XionIcons.dynamicFeed] приглушённым primary. */
@Composable
private fun EmptyFeed() {
    val scheme = MaterialTheme.colorScheme
    // A single-item LazyColumn rather than a plain Column, which gives the pull-to-refresh box
    // scrollable content even when the feed is empty.
    LazyColumn(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        item {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(120.dp))
                Icon(
                    XionIcons.dynamicFeed, null,
                    Modifier.size(72.dp),
                    tint = scheme.primary.copy(alpha = 0.4f),
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    "Пока нет записей",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "Поделитесь новостью — нажмите карандаш",
                    style = MaterialTheme.typography.bodyLarge,
                    color = scheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/** Подтверждение удаления; текст зависит от того, своя ли это запись ([mine]). */
@Composable
private fun ConfirmDeletePost(mine: Boolean, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Tapping outside the dialog or pressing back calls onDismiss, the same as the cancel button,
    // and keeps the post.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = onConfirm) { ConfirmButtonLabel() } },
        dismissButton = { TextButton(onClick = onDismiss) { DismissButtonLabel() } },
        title = { Text(if (mine) "Удалить запись?" else "Удалить чужую запись?") },
        text = {
            Text(
                if (mine) "Её больше никто не увидит."
                else "Запись пропадёт у всех родных.",
            )
        },
    )
}

@Composable
private fun TopBarTitle() {
    Text("Лента", fontWeight = FontWeight.SemiBold)
}

@Composable
private fun CreatePostIcon() {
    Icon(XionIcons.add, "Новая запись")
}

@Composable
private fun LoadMoreLabel() {
    Text("Повторить")
}

@Composable
private fun ConfirmButtonLabel() {
    Text("Удалить")
}

@Composable
private fun DismissButtonLabel() {
    Text("Отмена")
}

/** Крутилка по центру доступного места. */
@Composable
internal fun CenterProgress() {
    // Fills only the width, so the same spinner works as a list footer row and as the spinner of
    // the initial load.
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        androidx.compose.material3.CircularProgressIndicator()
    }
}

/** Текст ошибки и «Повторить»; пока идёт повтор, кнопка выключена. */
@Composable
internal fun ErrorRetry(message: String, onRetry: () -> Unit, refreshing: Boolean = false) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        // The button is disabled while refreshing, so repeated taps cannot start overlapping
        // retries.
        Button(onClick = onRetry, enabled = !refreshing) { Text("Повторить") }
    }
}
