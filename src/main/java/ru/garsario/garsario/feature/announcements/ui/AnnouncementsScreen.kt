/*
 * Shows the active family's announcements feed, with a bottom bar for writing a new announcement.
 * The screen keeps only the draft text locally. Items, error, refreshing and publishing flags all
 * come from vm.state. Two effects forward one-off events: messages go to the snackbar and routes
 * go to onNavigate. Publishing hands the draft to vm.publish and clears the field in the same
 * click.
 */
package ru.garsario.garsario.feature.announcements.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.core.util.HumanDate
import ru.garsario.garsario.feature.announcements.data.Announcement
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.DesktopPullToRefreshBox
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.Scaffold
import ru.garsario.garsario.ui.motion.TextButton

/** Объявления активной семьи: лента, публикация и «Предложить объявление». */
@Composable
fun AnnouncementsScreen(onBack: () -> Unit, onNavigate: (Any) -> Unit) {
    val vm = xionViewModel<AnnouncementsViewModel>()
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so state
    // is not collected while the screen is in the background.
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // The draft is kept with remember only, so it is lost when the screen leaves the composition.
    var draft by remember { mutableStateOf("") }

    // showSnackbar suspends until the current snackbar is dismissed, so messages are shown one at
    // a time in order.
    LaunchedEffect(vm) { vm.messages.collect { snackbar.showSnackbar(it) } }
    LaunchedEffect(vm) { vm.routes.collect(onNavigate) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Объявления") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(XionIcons.arrowBack, "Назад") } },
                actions = { TextButton(onClick = vm::openProposals) { Text("Предложить") } },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        bottomBar = {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The placeholder says, from state.publishesDirectly, whether a new post goes out
                // at once or to moderation.
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    modifier = Modifier.weight(1f),
                    placeholder = {
                        Text(if (state.publishesDirectly) "Новое объявление" else "Новое объявление (на модерацию)")
                    },
                )
                // The field is cleared right after publish is called, without waiting for a
                // result. The button stays disabled for blank text and while state.publishing is
                // true.
                IconButton(
                    onClick = { vm.publish(draft); draft = "" },
                    enabled = draft.isNotBlank() && !state.publishing,
                ) { Icon(XionIcons.send, "Опубликовать") }
            }
        },
    ) { padding ->
        DesktopPullToRefreshBox(state.refreshing, vm::refresh, Modifier.padding(padding).fillMaxSize()) {
            val items = state.items
            // The order of these branches matters. The error view shows only when no items are
            // loaded, so a failed refresh keeps an existing list on screen. Null items without an
            // error mean the first load is still running.
            when {
                items == null && state.error != null -> Column(
                    Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally,
                ) {
                    Text(announcementsErrorText(state.error))
                    TextButton(onClick = { vm.load() }) { Text("Повторить") }
                }
                items == null -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
                items.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) { Text("Объявлений пока нет") }
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Rows are keyed by announcement id, so they keep their identity when new
                    // items shift the list; ids must be unique.
                    items(items, key = { it.id }) { AnnouncementItem(it) }
                }
            }
        }
    }
}

@Composable
private fun AnnouncementItem(a: Announcement) {
    Row(Modifier.fillMaxWidth().padding(16.dp, 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // The author's display name goes in as the first name, with an empty last name.
        UserAvatar(a.authorAvatar, a.authorName, "", userId = a.authorId)
        Column(Modifier.weight(1f)) {
            Text(a.authorName, style = MaterialTheme.typography.titleSmall)
            Text(HumanDate.chatListStamp(a.createdAt), style = MaterialTheme.typography.bodySmall)
            Text(a.text, style = MaterialTheme.typography.bodyLarge)
            if (!a.approved) {
                Text("На модерации", color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
