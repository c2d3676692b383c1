/*
 * Shows the moderation screen for one family as two swipeable tabs: join requests and family-tree
 * change requests. The view model's state is collected with lifecycle awareness, and each page
 * branches on its own load state. A loading state shows a loading box, a failure shows a message
 * with a retry, and a ready list is wrapped in pull-to-refresh. Every card disables its two
 * decision buttons while its id is in the shared busy set. One-off messages from the view model
 * appear in a snackbar, and the tab row and pager share one pager state, so tapping a tab scrolls
 * the pager and swiping moves the selected tab.
 */
package ru.garsario.garsario.feature.families.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.feature.families.data.JoinRequest
import ru.garsario.garsario.feature.settings.ui.BackButton
import ru.garsario.garsario.feature.tree.formal.data.FamilyTree
import ru.garsario.garsario.feature.tree.formal.data.TreeChangeRequest
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.OutlinedButton
import ru.garsario.garsario.ui.motion.Scaffold

/**
 * The list size sets the pager's page count. The order must match the pager branch, where page 0
 * is join requests and any other page is tree requests.
 */
private val TABS = listOf("Вступление", "Изменения дерева")

@Composable
fun FamilyModerationScreen(nav: NavHostController, vm: FamilyModerationViewModel = xionViewModel()) {
    // Collects only while the lifecycle is at least STARTED, so state emitted in the background is
    // picked up on return.
    val state by vm.state.collectAsStateWithLifecycle()
    // Remembered so the same host, with its queued snackbars, survives recomposition.
    val snackbar = remember { SnackbarHostState() }
    val pager = rememberPagerState(pageCount = { TABS.size })
    // Needed because animateScrollToPage suspends and a tab's onClick cannot.
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so collection starts once when the screen enters composition and is cancelled
    // when it leaves. Recomposition does not restart it.
    LaunchedEffect(Unit) {
        vm.messages.collect(SnackbarMessageCollector(snackbar))
    }

    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = {
                        Text("Модерация · " + vm.familyName, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    },
                    navigationIcon = { BackButton({ nav.popBackStack() }) },
                )
                // Reads currentPage, so a swipe also moves the tab indicator.
                PrimaryTabRow(selectedTabIndex = pager.currentPage) {
                    TABS.forEachIndexed { index, title ->
                        Tab(
                            selected = pager.currentPage == index,
                            onClick = { scope.launch { pager.animateScrollToPage(index) } },
                            text = { Text(title, style = MaterialTheme.typography.titleSmall) },
                            modifier = Modifier.heightIn(min = 48.dp),
                        )
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { innerPadding ->
        HorizontalPager(state = pager, modifier = Modifier.fillMaxSize().padding(innerPadding)) { page ->
            if (page == 0) JoinRequestsPage(state, vm) else TreeRequestsPage(state, vm)
        }
    }
}

@Composable
private fun JoinRequestsPage(state: ru.garsario.garsario.feature.families.ui.FamilyModerationViewModel.UiState, vm: FamilyModerationViewModel) {
    // Retry after a failure calls loadJoins with its default arguments. Pull-to-refresh passes two
    // true flags, and its indicator follows state.refreshingJoins rather than the load state.
    when (val joins = state.joins) {
        is LoadState.Loading -> LoadingBox()
        is LoadState.Failed -> ErrorWithRetry(joins.message) { vm.loadJoins() }
        is LoadState.Ready ->
            PullToRefreshBox(
                isRefreshing = state.refreshingJoins,
                onRefresh = { vm.loadJoins(true, true) },
                modifier = Modifier.fillMaxSize(),
            ) {
                // The empty text stays inside PullToRefreshBox, so the list can still be refreshed
                // when there are no requests.
                if (joins.value.isEmpty()) {
                    ScrollableEmpty("Нет заявок на вступление")
                } else {
                    LazyColumn(
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // Keys by id keep each card tied to its request as items are removed or
                        // reordered. Ids must be unique within the list, because lazy lists reject
                        // duplicate keys.
                        items(joins.value, key = { it.id }) { item ->
                            JoinRequestCard(
                                r = item,
                                busy = item.id in state.busy,
                                onApprove = ApproveJoinAction(vm, item),
                                onReject = RejectJoinAction(vm, item),
                            )
                        }
                    }
                }
            }
    }
}

@Composable
private fun TreeRequestsPage(state: ru.garsario.garsario.feature.families.ui.FamilyModerationViewModel.UiState, vm: FamilyModerationViewModel) {
    // Mirrors the join page, but uses loadTreeRequests and state.refreshingTree for the retry and
    // refresh paths.
    when (val list = state.treeRequests) {
        is LoadState.Loading -> LoadingBox()
        is LoadState.Failed -> ErrorWithRetry(list.message) { vm.loadTreeRequests() }
        is LoadState.Ready ->
            PullToRefreshBox(
                isRefreshing = state.refreshingTree,
                onRefresh = { vm.loadTreeRequests(true, true) },
                modifier = Modifier.fillMaxSize(),
            ) {
                if (list.value.isEmpty()) {
                    ScrollableEmpty("Нет заявок на изменение дерева")
                } else {
                    LazyColumn(
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // Every card gets the same familyTree, which may be null, so its summary
                        // can be built against the current tree.
                        items(list.value, key = { it.id }) { item ->
                            TreeRequestCard(
                                r = item,
                                familyTree = state.familyTree,
                                busy = item.id in state.busy,
                                onApprove = ApproveTreeAction(vm, item),
                                onReject = RejectTreeAction(vm, item),
                            )
                        }
                    }
                }
            }
    }
}

@Composable
private fun ScrollableEmpty(text: String) {
    // verticalScroll makes the empty content scrollable, which lets the pull gesture reach the
    // surrounding refresh box even with nothing to show.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Pushes the message 120dp down so it sits near the middle of the page rather than at the
        // top edge.
        Spacer(Modifier.height(120.dp))
        Text(
            text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Takes the approve and reject actions as plain callbacks, so the card itself only renders and
 * never touches the view model.
 */
@Composable
internal fun JoinRequestCard(r: JoinRequest, busy: Boolean, onApprove: () -> Unit, onReject: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    val type = MaterialTheme.typography
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Applicant id is taken only when the "id" field is a JSON string
                val userId = (r.user["id"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                // userId is null when the user object has no "id" or it is not a string. The other
                // avatar inputs come straight from the request.
                UserAvatar(
                    r.applicantAvatarUrl,
                    r.applicantFirstName,
                    r.applicantLastName,
                    size = 44.dp,
                    userId = userId,
                )
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the name column whatever width is left after the 44dp avatar
                // and the 12dp gap.
                Column(Modifier.weight(1f)) {
                    Text(r.applicantName, fontWeight = FontWeight.Bold, style = type.titleMedium)
                    // When the login is empty, the line is skipped entirely rather than shown as a
                    // bare "@".
                    if (r.applicantLogin.isNotEmpty()) {
                        Text("@" + r.applicantLogin, color = scheme.onSurfaceVariant, style = type.bodyMedium)
                    }
                }
            }
            // A null or empty message drops both the text and its spacer, so the card goes
            // straight to the 12dp gap before the buttons.
            if (!r.message.isNullOrEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(r.message, style = type.bodyLarge)
            }
            Spacer(Modifier.height(12.dp))
            DecisionButtons(busy = busy, onApprove = onApprove, onReject = onReject)
        }
    }
}

@Composable
private fun TreeRequestCard(r: TreeChangeRequest, familyTree: FamilyTree?, busy: Boolean, onApprove: () -> Unit, onReject: () -> Unit) {
    val type = MaterialTheme.typography
    // Recomputed on each recomposition from the request's kind and payload plus the tree, which
    // may be null.
    val summary = TreeRequestTexts.summary(r.kind, r.payload, familyTree)
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(TreeRequestTexts.kindLabel(r.kind), fontWeight = FontWeight.Bold, style = type.titleMedium)
            // An empty summary hides both the text and its 4dp spacer, leaving just the kind label
            // above the author line.
            if (summary.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text(summary, style = type.bodyLarge)
            }
            Spacer(Modifier.height(4.dp))
            // The author name comes from the request and is formatted by
            // TreeRequestTexts.authorLine.
            Text(TreeRequestTexts.authorLine(r.getAuthorName()), color = MaterialTheme.colorScheme.onSurfaceVariant, style = type.bodyMedium)
            Spacer(Modifier.height(12.dp))
            DecisionButtons(busy = busy, onApprove = onApprove, onReject = onReject)
        }
    }
}

/**
 * Shared by both card types. While busy is true, both buttons are disabled together, so no second
 * decision can be sent for the same request.
 */
@Composable
private fun DecisionButtons(busy: Boolean, onApprove: () -> Unit, onReject: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Both buttons take weight(1f) and split the row width equally. The 48dp minimum height
        // keeps each touch target usable.
        Button(onClick = onApprove, enabled = !busy, modifier = Modifier.weight(1f).heightIn(min = 48.dp)) {
            Text("Одобрить")
        }
        OutlinedButton(onClick = onReject, enabled = !busy, modifier = Modifier.weight(1f).heightIn(min = 48.dp)) {
            Text("Отклонить")
        }
    }
}
