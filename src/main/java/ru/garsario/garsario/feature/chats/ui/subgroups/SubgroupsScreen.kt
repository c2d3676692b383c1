/*
 * Shows a family's subgroups as a searchable list with a dialog for creating one. SubgroupsScreen
 * reads the view model's state flow and collects its one-off events into a handler that gets both
 * the snackbar and the nav controller. Typing goes to onQuery and the dialog's title goes to
 * create. Whatever subgroups the state holds are listed, and SubgroupRow draws one entry. Two
 * separate flags govern creation: the local creating flag shows the dialog, while state.creating
 * from the view model disables its confirm button.
 */
package ru.garsario.garsario.feature.chats.ui.subgroups

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.ui.list.subgroupRoute
import ru.garsario.garsario.feature.chats.ui.list.subgroupTitle
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.Scaffold
import ru.garsario.garsario.ui.motion.TextButton

/** Подгруппы семьи: поиск по ним, переход в чат подгруппы и создание новой. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SubgroupsScreen(nav: NavHostController) {
    val vm = xionViewModel<SubgroupsViewModel>()
    // collectAsStateWithLifecycle pauses collection while the screen is below the started state
    // and resumes with the latest value.
    val state by vm.state.collectAsStateWithLifecycle()
    // One remembered SnackbarHostState is shared by the event collector and SnackbarHost, so
    // messages from events appear in this scaffold.
    val snackbar = remember { SnackbarHostState() }
    // This is plain remember, not rememberSaveable, so an open dialog starts closed again after
    // the screen is recreated.
    var creating by remember { mutableStateOf(false) }
    // Keyed on the view model, so the collection starts once and is cancelled when the screen
    // leaves composition.
    LaunchedEffect(vm) { vm.events.collect(SubgroupsEventCollector(snackbar, nav)) }
    // Remembered with nav and vm as keys, so the same lambda instance is reused across
    // recompositions. vm.familyId is read at click time, not when the lambda is created.
    val onOpen = remember(nav, vm) { { c: ChatSummary -> nav.navigate(subgroupRoute(c, vm.familyId)) } }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(vm.familyName.ifBlank { "Подгруппы" }, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { IconButton(onClick = { nav.navigateUp() }) { Icon(XionIcons.arrowBack, "Назад") } },
                actions = {
                    if (state.canCreate) {
                        // The add action appears only while state.canCreate is true.
                        IconButton(onClick = { creating = true }) { Icon(XionIcons.add, "Новая подгруппа") }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The field shows state.query, so typed text appears only after onQuery has put it
            // into the state.
            OutlinedTextField(
                value = state.query,
                onValueChange = vm::onQuery,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text("Найти подгруппу") },
                leadingIcon = { Icon(XionIcons.search, null) },
                singleLine = true,
            )
            // The empty message depends on the query. A blank query, including one of only spaces,
            // reads as "no subgroups yet"; any other query reads as "nothing found".
            if (state.subgroups.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        if (state.query.isBlank()) "Подгрупп пока нет" else "Ничего не нашлось",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else {
                // Built once per composition from the current list and shared by every item lambda
                // below.
                val content = SubgroupItemContent(state.subgroups, onOpen, state)
                LazyColumn(Modifier.fillMaxSize()) {
                    // Each key is the subgroup's id, so rows keep their identity when filtering
                    // removes or reorders entries.
                    items(state.subgroups.size, key = IndexedItemKey({ _, c -> c.id }, state.subgroups)) { index ->
                        with(content) { invoke(index) }
                    }
                }
            }
        }
    }
    if (creating) {
        // This remember sits inside the if, so the title is dropped when the dialog closes and
        // starts empty on every opening.
        var title by remember { mutableStateOf("") }
        // Dismissing only closes the dialog and discards the title. Confirm closes it before
        // calling create, so the dialog stays closed whatever create does. Typing is cut to
        // SUBGROUP_TITLE_MAX chars, a title of only spaces keeps confirm disabled, and the title
        // reaches create untrimmed.
        AlertDialog(
            onDismissRequest = { creating = false },
            title = { Text("Новая подгруппа") },
            text = {
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it.take(SUBGROUP_TITLE_MAX) },
                    label = { Text("Название") },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { creating = false; vm.create(title) },
                    enabled = title.isNotBlank() && !state.creating,
                ) { Text("Создать") }
            },
            dismissButton = { TextButton(onClick = { creating = false }) { Text("Отмена") } },
        )
    }
}

/** A subgroup of the list: avatar, title, unread count. */
@Composable
internal fun SubgroupRow(summary: ChatSummary, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area also takes taps. The 64dp minimum height
    // keeps a full-size target even for a one-line title.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).heightIn(min = 64.dp).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar gets the same computed title as the label, shown at 44dp.
        UserAvatar(summary.avatarUrl, subgroupTitle(summary), 44.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the title all remaining width and lets it ellipsize, which pushes the
        // unread count to the row's end.
        Text(subgroupTitle(summary), Modifier.weight(1f), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A count of zero or less shows nothing.
        if (summary.unread > 0) Text("${summary.unread}", color = MaterialTheme.colorScheme.primary)
    }
}
