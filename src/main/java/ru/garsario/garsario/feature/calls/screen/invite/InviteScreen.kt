package ru.garsario.garsario.feature.calls.screen.invite

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.ui.platform.BackHandler

/**
 * The invite sheet of a running call ([ru.garsario.garsario.app.nav.InviteRoute]): recent and all
 * people with a search; a pick invites and closes, the result goes to the call screen below.
 */
@Composable
fun InviteScreen(entry: NavBackStackEntry, nav: NavHostController) {
    val vm = xionViewModel<InviteViewModel>()
    val callState = vm.call.collectAsStateWithLifecycle()
    val uiState = vm.ui.collectAsStateWithLifecycle()
    val ui by uiState
    val error by vm.error.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    LaunchedEffect(vm) { vm.events.collect(InviteEventCollector(nav, entry, scope, snackbar)) }
    val onClose = remember(vm) { CloseAction(vm) }
    BackHandler(onBack = onClose)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Пригласить в звонок") },
                actions = { TextButton(onClick = onClose) { Text("Готово") } },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            OutlinedTextField(
                value = ui.query,
                onValueChange = remember(vm) { SetQueryAction(vm) },
                placeholder = { Text("Имя или логин") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            )
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp)) }
            val sections = ui.sections
            when {
                ui.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                sections.isEmpty -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Никого не нашли") }
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    for ((title, people) in listOf("Недавние" to sections.recent, "Все" to sections.rest)) {
                        if (people.isEmpty()) continue
                        item(key = title) {
                            Text(title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(16.dp, 12.dp, 16.dp, 4.dp))
                        }
                        items(
                            people.size,
                            key = InviteItemKey({ "$title:${it.id}" }, people),
                            contentType = InviteItemContentType({ "person" }, people),
                            itemContent = { InviteItemContent(people, vm, callState, uiState).invoke(this, it) },
                        )
                    }
                }
            }
        }
    }
}
