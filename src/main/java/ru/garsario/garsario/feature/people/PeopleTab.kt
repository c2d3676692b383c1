/*
 * Renders the people tab: a search field heading a lazy list, followed by a loading skeleton, an
 * error with retry, an empty message or the person rows. PeopleTab collects the view model's state
 * and keeps the id of the tapped person so it can show a user card dialog over the list. It hands
 * the list state and the online set from rememberPeoplePresence to PeopleContent. A shorter
 * PeopleContent overload fills in an empty online set and its own list state. withContactNames is
 * a state transform that swaps display names for contact names.
 */
package ru.garsario.garsario.feature.people

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.app.nav.ContactsMatchRoute
import ru.garsario.garsario.core.model.SystemAccount
import ru.garsario.garsario.feature.profile.ui.UserCardDialog
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.MenuScaffold
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.motion.TextField

/**
 * Each non-system person whose id maps to a non-blank name gets that name; everyone else keeps
 * theirs. For example, with names {"a" to "Ann", "b" to " "}, person a becomes Ann, person b keeps
 * its name because the entry is blank, and an id missing from the map is left as is.
 */
fun PeopleState.withContactNames(names: Map<String, String>): PeopleState =
    copy(
        people = people.map { person ->
            if (SystemAccount.isSystem(person.id)) {
                // System accounts keep their own name even when the map holds an entry for their
                // id.
                person
            } else {
                person.copy(name = names[person.id]?.takeIf { it.isNotBlank() } ?: person.name)
            }
        },
    )

@Composable
fun PeopleTab(vm: PeopleViewModel = xionViewModel()) {
    val state by vm.state.collectAsState()
    // Holds the id of the person whose card is open; null means no dialog.
    var card: String? by remember { mutableStateOf(null) }
    // The list state is created here so the same object reaches both rememberPeoplePresence and
    // the LazyColumn.
    val list = rememberLazyListState()
    val online = rememberPeoplePresence(list, state.people)

    PeopleContent(
        state = state,
        onQuery = vm::setQuery,
        onRetry = vm::retry,
        online = online,
        listState = list,
        onPerson = { card = it },
    )

    // The dialog is drawn after the content so it sits on top; dismissing clears the id, which
    // removes it on the next recomposition.
    card?.let { id ->
        UserCardDialog(userId = id, onDismiss = { card = null })
    }
}

@Composable
fun PeopleContent(
    state: PeopleState,
    onQuery: (String) -> Unit,
    onRetry: () -> Unit,
    onPerson: (String) -> Unit,
) {
    // For callers without presence data: nobody is marked online, and a list state is remembered
    // here instead of being passed in.
    PeopleContent(state, onQuery, onRetry, emptySet(), rememberLazyListState(), onPerson)
}

@Composable
fun PeopleContent(
    state: PeopleState,
    onQuery: (String) -> Unit,
    onRetry: () -> Unit,
    online: Set<String>,
    listState: LazyListState,
    onPerson: (String) -> Unit,
) {
    MenuScaffold(
        topBar = {
            TopAppBar(
                title = { Text("Люди") },
                actions = {
                    // Кто из контактов Windows уже здесь.
                    IconButton(onClick = { Xion.graph.navRequests().open(ContactsMatchRoute()) }) {
                        Icon(XionIcons.contactsOutlined, "Контакты Windows")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
    ) {
        // The scaffold's inner padding is applied as content padding rather than as a modifier, so
        // rows scroll through the padded area instead of being clipped at it.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(top = it.calculateTopPadding(), bottom = it.calculateBottomPadding()),
        ) {
            // The search field is always the first item, in every state below, so it scrolls with
            // the rows and keeps its key across state changes.
            item(key = "search") {
                TextField(
                    value = state.query,
                    onValueChange = onQuery,
                    placeholder = { Text("Поиск по имени или логину") },
                    leadingIcon = { Icon(Icons.Filled.Search, null) },
                    trailingIcon = if (state.query.isNotEmpty()) {
                        { IconButton(onClick = { onQuery("") }) { Icon(Icons.Filled.Clear, contentDescription = "Очистить") } }
                    } else null,
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 6.dp)
                        .heightIn(min = 52.dp),
                    shape = RoundedCornerShape(28.dp),
                    colors = TextFieldDefaults.colors(
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                    ),
                )
            }
            // The order of checks matters. The skeleton and the error replace the list only when
            // there are no people. With loading true and three people loaded, the three rows keep
            // showing, and an error after a reload is hidden behind the existing rows.
            if (state.loading && state.people.isEmpty()) {
                item(key = "loading") { PeopleSkeleton() }
            } else if (state.error != null && state.people.isEmpty()) {
                item(key = "error") {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // state.error is non-null here because the branch condition checked it.
                        Text(state.error, textAlign = TextAlign.Center)
                        TextButton(onClick = onRetry) { Text("Повторить") }
                    }
                }
            } else if (state.people.isEmpty()) {
                item(key = "empty") {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(24.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A blank query means there is nothing to show at all. Otherwise the
                        // search found nothing, so the text suggests other terms.
                        Text(
                            if (state.query.isBlank()) "Пока никого нет"
                            else "Никого не нашли. Попробуйте фамилию или логин.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            } else {
                // Rows are keyed by person id, and LazyColumn rejects duplicate keys, so ids in
                // state.people must be unique. Each row's content comes from PersonItemContent and
                // is invoked with the item scope and index.
                items(state.people.size, key = { state.people[it].id }, itemContent = { PersonItemContent(state.people, onPerson, online).invoke(this, it) })
            }
        }
    }
}

/** Заглушка списка на время первой загрузки: несколько серых строк. */
@Composable
private fun PeopleSkeleton() {
    Column(Modifier.fillMaxWidth()) {
        // Six fixed placeholder rows, each with a 44dp circle and a bar spanning 60% of the
        // remaining width, drawn in surfaceVariant.
        repeat(6) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(44.dp).background(MaterialTheme.colorScheme.surfaceVariant, CircleShape))
                Spacer(Modifier.width(12.dp))
                Box(Modifier.height(16.dp).fillMaxWidth(0.6f).background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp)))
            }
        }
    }
}

