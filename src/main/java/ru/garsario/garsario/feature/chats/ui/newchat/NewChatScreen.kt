/*
 * Builds the Compose screen for starting a new chat or a new group. NewChatScreen gets the view
 * model, collects its state with the lifecycle, forwards one-off events to NewChatEventCollector
 * along with the snackbar host and navigator, and turns view-model methods into callbacks.
 * NewChatContent is stateless and switches its layout on state.choosingGroup. PeopleResults shows
 * either a status note or a lettered list of people with a side index that jumps the list to a
 * letter. The index reaches rows by position, so its offsets must match the order in which the
 * list emits its items.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.app.di.xionViewModel
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.theme.AppPalette
import ru.garsario.garsario.core.theme.XionTheme
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.ListItem
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.Checkbox
import ru.garsario.garsario.ui.motion.Scaffold

@Composable
fun NewChatScreen(nav: NavHostController) {
    // The view model comes from the app's own xionViewModel helper rather than being passed in, so
    // NewChatContent and the preview can run without it.
    val vm = xionViewModel<NewChatViewModel>()
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // updates pause while the screen is in the background.
    val state by vm.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // Keyed on vm, so the collector is restarted only if a different view model instance arrives;
    // the events are collected for as long as the screen stays composed.
    LaunchedEffect(vm) { vm.events.collect(NewChatEventCollector(snackbar, nav)) }
    // Each callback is wrapped in remember keyed on vm or nav, so the same lambda instance is
    // passed on every recomposition and NewChatContent is not handed new parameters each time.
    NewChatContent(
        state = state,
        isGroup = vm.isGroup,
        snackbar = snackbar,
        onBack = remember(nav) { { nav.navigateUp() } },
        onTitle = remember(vm) { vm::onTitle },
        onQuery = remember(vm) { vm::onQuery },
        onToggle = remember(vm) { vm::openPerson },
        onRemove = remember(vm) { vm::remove },
        onCreate = remember(vm) { vm::create },
        onGroup = remember(vm) { vm::chooseGroup },
        onSelf = remember(vm) { vm::selfChat },
        onRetryDirectory = remember(vm) { vm::loadDirectory },
        onOfficialGroup = remember(vm) { vm::officialGroup },
    )
}

/** Stateless-разметка «Нового чата». */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewChatContent(
    state: NewChatUiState,
    isGroup: Boolean,
    snackbar: SnackbarHostState,
    onBack: () -> Unit,
    onTitle: (String) -> Unit,
    onQuery: (String) -> Unit,
    onToggle: (UserPick) -> Unit,
    onRemove: (String) -> Unit,
    onCreate: () -> Unit,
    onGroup: () -> Unit = {},
    onSelf: () -> Unit = {},
    onRetryDirectory: () -> Unit = {},
    onOfficialGroup: (Boolean) -> Unit = {},
) {
    // The same scaffold serves both modes; the title and most sections below depend on
    // state.choosingGroup.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (state.choosingGroup) "Новая группа" else "Новый чат") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { paddingValues ->
        Column(Modifier.fillMaxSize().padding(paddingValues).consumeWindowInsets(paddingValues).imePadding()) {
            // The title field appears only in group mode, and the label marks the name as optional
            // when isGroup is false.
            if (state.choosingGroup) {
                OutlinedTextField(
                    value = state.title,
                    onValueChange = onTitle,
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp),
                    label = { Text(if (isGroup) "Название группы" else "Название (необязательно)") },
                    leadingIcon = { Icon(Icons.Filled.Group, null) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Next),
                )
            }
            // Selected people appear as chips, keyed by id; tapping a chip calls onRemove with
            // that id rather than toggling it.
            if (state.selected.isNotEmpty()) {
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    contentPadding = PaddingValues(horizontal = 12.dp),
                ) {
                    items(state.selected, key = { it.id }) { p ->
                        InputChip(
                            selected = false,
                            onClick = { onRemove(p.id) },
                            label = { Text(p.chipLabel, maxLines = 1) },
                            trailingIcon = { Icon(Icons.Filled.Close, null, Modifier.size(16.dp)) },
                        )
                    }
                }
            }
            // The official-group checkbox needs both group mode and state.isAdmin; in any other
            // state it is not composed at all.
            if (state.choosingGroup && state.isAdmin) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = state.officialGroup, onCheckedChange = onOfficialGroup)
                    Text("Официальная группа")
                }
            }
            OutlinedTextField(
                value = state.query,
                onValueChange = onQuery,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text("Найти человека") },
                leadingIcon = { Icon(Icons.Filled.Search, null) },
                trailingIcon = {
                    if (state.query.isNotEmpty()) {
                        // Clearing sends an empty string through the normal onQuery path; a blank
                        // query also switches PeopleResults back to browsing the directory.
                        IconButton(onClick = { onQuery("") }) { Icon(Icons.Filled.Close, null) }
                    }
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Search),
            )
            // Thin progress bar above the results while a search is running; PeopleResults hides
            // its note during this time too.
            if (state.searching) LinearProgressIndicator(Modifier.fillMaxWidth())
            Text(
                "Телефонная книга Windows недоступна. Поиск по имени и логину.",
                modifier = Modifier.padding(horizontal = 16.dp),
                style = MaterialTheme.typography.bodySmall,
            )
            // The "new group" and "message to self" shortcuts exist only outside group mode and
            // are disabled while a creation is in progress, so they cannot be tapped twice.
            if (!state.choosingGroup) {
                ListItem(
                    headlineContent = { Text("Новая группа") },
                    leadingContent = { Icon(Icons.Filled.GroupAdd, null) },
                    modifier = Modifier.clickable(enabled = !state.creating) { onGroup() },
                )
                // The supporting line gains an "unavailable on server" suffix when
                // state.selfUnavailable is set; the row stays clickable either way.
                ListItem(
                    headlineContent = { Text("Сообщение для себя") },
                    supportingContent = {
                        Text(if (state.selfUnavailable) "Сообщение для себя · пока недоступно на сервере" else "Сообщение для себя")
                    },
                    leadingContent = { UserAvatar(null, "Я", 40.dp, userId = state.selfId) },
                    modifier = Modifier.clickable(enabled = !state.creating) { onSelf() },
                )
            }
            // Outside group mode the creation progress shows here as a bar; in group mode the
            // create button shows its own spinner instead.
            if (state.creating && !state.choosingGroup) LinearProgressIndicator(Modifier.fillMaxWidth())
            // weight(1f) gives the results all the leftover height, which keeps the create button
            // pinned to the bottom of the column.
            Box(Modifier.weight(1f)) { PeopleResults(state, onToggle, onRetryDirectory) }
            if (state.choosingGroup) {
                Button(
                    onClick = onCreate,
                    enabled = !state.creating,
                    modifier = Modifier.fillMaxWidth().padding(16.dp).heightIn(min = 52.dp),
                ) {
                    // While creating, the label is replaced by a spinner; otherwise it shows the
                    // number of selected people, e.g. "Создать (3)".
                    if (state.creating) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                    else Text("Создать (${state.selected.size})")
                }
            }
        }
    }
}


/**
 * Shows search or directory results; a status note, if any, replaces both the list and the letter
 * index.
 */
@Composable
private fun PeopleResults(state: NewChatUiState, onToggle: (UserPick) -> Unit, onRetryDirectory: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    // The note is chosen in priority order: nothing while searching, then any search error, then
    // "nobody found" only after a finished search with no results and a trimmed query of at least
    // 2 characters. A query of " a " trims to one character and shows no note.
    val note = when {
        state.searching -> null
        state.searchError != null -> state.searchError
        state.searched && state.results.isEmpty() && state.query.trim().length >= 2 -> "Никого не нашлось"
        else -> null
    }
    // The early return skips the list, so the index column is not drawn either while a note is
    // shown.
    if (note != null) {
        Box(Modifier.fillMaxSize().padding(24.dp), Alignment.TopCenter) { Text(note, color = scheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge) }
        return
    }
    // A blank query means browsing the whole directory; any other query means showing the search
    // results instead.
    val browsing = state.query.isBlank()
    val sections = peopleSections(if (browsing) state.directory else state.results, state.selfId)
    // A frequent contact is listed only if its mine count is positive and the user is also present
    // in the loaded directory, so the list is empty until the directory has loaded.
    val frequent = state.frequent.filter { it.mine > 0L && state.directory.any { user -> user.id == it.user.id } }
    val list = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Число строк списка перед первой буквенной секцией: заголовки, частые контакты, загрузка или ошибка.
    val prefixCount = if (browsing) 1 + (if (frequent.isNotEmpty()) frequent.size + 1 else 0) + (if (state.directoryLoading || state.directoryError != null) 1 else 0) else 0
    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
        LazyColumn(state = list, modifier = Modifier.weight(1f)) {
            if (browsing) {
                if (frequent.isNotEmpty()) {
                    item { Text("Часто", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) }
                    // The "frequent:" prefix keeps these keys apart from the plain-id keys of the
                    // lettered rows, because the same user can appear in both places and lazy-list
                    // keys must be unique.
                    items(frequent, key = { "frequent:${it.user.id}" }) { item ->
                        val checked = state.selected.any { it.id == item.user.id }
                        ListItem(
                            headlineContent = { Text(item.user.fullName) },
                            supportingContent = {
                                Text(if (checked) "выбран" else item.user.login?.let { "@$it" } ?: item.user.id.take(24))
                            },
                            leadingContent = { UserAvatar(item.user.avatarUrl, item.user.fullName, 40.dp, userId = item.user.id) },
                            modifier = Modifier.clickable { onToggle(item.user) },
                        )
                    }
                }
                item { Text("Все люди", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) }
                // Loading and error are exclusive here: the error row is emitted only when loading
                // is false, matching the single slot that prefixCount reserves for either one.
                if (state.directoryLoading) {
                    item { Box(Modifier.fillMaxWidth().padding(24.dp), Alignment.Center) { CircularProgressIndicator() } }
                } else {
                    state.directoryError?.let { error ->
                        item {
                            Column(Modifier.padding(16.dp)) {
                                Text(error)
                                Button(onClick = onRetryDirectory) { Text("Повторить") }
                            }
                        }
                    }
                }
            }
            // Every section emits one header row plus one row per user, and the index column below
            // relies on exactly this layout.
            sections.forEach { (letter, users) ->
                item(key = "letter:$letter") { Text(letter, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) }
                items(users, key = { it.id }) { u ->
                    val checked = state.selected.any { it.id == u.id }
                    ListItem(
                        headlineContent = { Text(u.fullName) },
                        supportingContent = {
                            Text(if (checked) "выбран" else u.login?.let { "@$it" } ?: u.id.take(24))
                        },
                        leadingContent = { UserAvatar(u.avatarUrl, u.fullName, 40.dp, userId = u.id) },
                        trailingContent = { if (checked) Icon(Icons.Filled.Check, "выбран", tint = scheme.primary) },
                        modifier = Modifier.clickable { onToggle(u) },
                    )
                }
            }
        }
        // The index has its own scroll state, so a long alphabet can scroll independently of the
        // list.
        Column(Modifier.width(48.dp).verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
            // Worked example: when browsing with 3 frequent contacts and no loading or error,
            // prefixCount is 1 + 4 = 5. The first letter's header is at index 5, and if that
            // section has 2 users, the next letter's header is at 5 + 3 = 8.
            var offset = prefixCount
            sections.forEach { (letter, users) ->
                val target = offset
                // target is copied before offset changes, so each letter scrolls to its own
                // header. scrollToItem is a suspend call, so it is launched in the remembered
                // coroutine scope.
                Text(letter, Modifier.heightIn(min = 48.dp).clickable { scope.launch { list.scrollToItem(target) } }.padding(8.dp), color = scheme.primary)
                offset += 1 + users.size
            }
        }
    }
}

/**
 * Preview of the search mode. It uses the query "Пет" with two results, one of which is already
 * selected, so both the chip and the checked row are shown. The state sets only these four fields
 * and leaves the rest at their defaults.
 */
@Preview(name = "Новый чат", showBackground = true, heightDp = 640)
@Composable
private fun NewChatPreview() {
    val anna = UserPick(
        id = "1",
        firstName = "Анна",
        lastName = "Петрова",
        login = "anna_petrova",
    )
    val ivan = UserPick(
        id = "2",
        firstName = "Иван",
        lastName = "Петров",
        middleName = "Сергеевич",
        login = "ivan",
    )
    // Wraps the content in the app theme with the light default palette, since NewChatContent
    // reads colors and type from MaterialTheme.
    XionTheme(AppPalette.lightDefault) {
        val state = NewChatUiState(
            query = "Пет",
            results = listOf(anna, ivan),
            selected = listOf(anna),
            searched = true,
        )
        val snackbar = remember { SnackbarHostState() }
        // All callbacks are no-ops and the optional ones keep their default values, so the preview
        // only shows the layout.
        NewChatContent(state, isGroup = false, snackbar = snackbar, onBack = {}, onTitle = {}, onQuery = {}, onToggle = {}, onRemove = {}, onCreate = {})
    }
}
