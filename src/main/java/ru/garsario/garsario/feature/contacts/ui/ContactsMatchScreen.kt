/*
 * Registers the contact-matching destination and draws its screen. contactsGraph reads the
 * ContactsMatchRoute arguments and connects back and chat opening to the nav controller.
 * ContactsMatchScreen collects the view model's state for rendering and its routes flow, passing
 * each route to onOpen. Buttons call back into the view model: refresh runs find, Написать asks
 * for a chat route, and the call button calls call with video set to false.
 */
package ru.garsario.garsario.feature.contacts.ui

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
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.app.nav.ContactsMatchRoute
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.Scaffold
import ru.garsario.garsario.ui.motion.TextButton

/** Сопоставление контактов Windows: экран [ContactsMatchRoute]. */
fun NavGraphBuilder.contactsGraph(nav: NavHostController) {
    // toRoute rebuilds the ContactsMatchRoute arguments, including popOnDone, from this back stack
    // entry.
    composable<ContactsMatchRoute> { entry ->
        val route = entry.toRoute<ContactsMatchRoute>()
        // Back pops only while this entry is still on top, so a second tap during the exit does
        // not pop the screen below. launchSingleTop in onOpen keeps an identical chat destination
        // already on top from being stacked twice.
        ContactsMatchScreen(
            onBack = { if (nav.currentBackStackEntry?.id == entry.id) nav.popBackStack() },
            onOpen = { chat ->
                // popOnDone: открытый чат заменяет этот экран в стеке.
                if (route.popOnDone) nav.popBackStack()
                nav.navigate(chat) { launchSingleTop = true }
            },
        )
    }
}

@Composable
fun ContactsMatchScreen(onBack: () -> Unit, onOpen: (Any) -> Unit) {
    val vm = xionViewModel<ContactsMatchViewModel>()
    val state by vm.state.collectAsStateWithLifecycle()
    // Keyed on the view model, so collection starts once per composition. Routes sent before it
    // starts wait in the buffered channel.
    LaunchedEffect(vm) { vm.routes.collect(onOpen) }

    // The refresh button is disabled while loading, matching the early return in find.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Контакты Windows") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(XionIcons.arrowBack, "Назад") } },
                actions = { IconButton(onClick = vm::find, enabled = !state.loading) { Icon(XionIcons.refresh, "Обновить") } },
            )
        },
    ) { padding ->
        val found = state.contacts
        // The error line sits above every list state. A failed refresh therefore leaves the
        // earlier list visible with the message above it.
        Column(Modifier.fillMaxSize().padding(padding)) {
            state.error?.let { Text(it, Modifier.padding(16.dp), MaterialTheme.colorScheme.error) }
            when {
                // Null means neither a saved nor a fresh result has arrived. The spinner shows
                // only while loading, so after a failed first match only the error text remains.
                found == null -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    if (state.loading) CircularProgressIndicator()
                }
                // Empty differs from null: a match finished and found nobody.
                found.isEmpty() -> Text(
                    "Никого из контактов Windows пока нет среди пользователей",
                    Modifier.padding(16.dp),
                )
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Keyed by contact id, so rows keep their identity when a refresh changes the
                    // list.
                    items(found, key = { it.id }) { contact ->
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            UserAvatar(contact.avatarUrl, contact.firstName, contact.lastName, userId = contact.id)
                            Column(Modifier.weight(1f)) {
                                Text(contact.fullName, style = MaterialTheme.typography.bodyLarge)
                                Text(contact.loginLabel, style = MaterialTheme.typography.bodySmall)
                            }
                            // Failures of both actions end up as the error line, through act in
                            // the view model.
                            TextButton(onClick = { vm.chat(contact) }) { Text("Написать") }
                            IconButton(onClick = { vm.call(contact, false) }) { Icon(XionIcons.call, "Позвонить") }
                        }
                    }
                }
            }
        }
    }
}
