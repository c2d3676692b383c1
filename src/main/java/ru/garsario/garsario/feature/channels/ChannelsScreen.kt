package ru.garsario.garsario.feature.channels

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import kotlinx.coroutines.delay
import ru.garsario.garsario.app.nav.ChannelRoute
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.Scaffold
import ru.garsario.garsario.ui.motion.TextButton

/** Каталог каналов: поиск, страницы по 30, создание канала. */
@Composable
fun ChannelsScreen(rightNav: NavHostController) {
    val vm: ChannelsViewModel = viewModel(key = "channels", initializer = ChannelsViewModelCreator)
    val state by vm.state.collectAsStateWithLifecycle()
    var search by rememberSaveable { mutableStateOf("") }
    var creating by remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }

    // Поиск с паузой 300 мс; первый показ грузит первую страницу.
    LaunchedEffect(search) {
        delay(300)
        vm.list(search)
    }
    LaunchedEffect(state.error) { state.error?.let { showChannelSnackbar(snackbar, it) } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Каналы") },
                navigationIcon = { IconButton(onClick = { rightNav.popBackStack() }) { Icon(XionIcons.arrowBack, "Назад") } },
                actions = { IconButton(onClick = { creating = true }) { Icon(XionIcons.add, "Создать канал") } },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                placeholder = { Text("Поиск каналов") },
                leadingIcon = { Icon(XionIcons.search, null) },
                singleLine = true,
            )
            val channels = state.channels
            LazyColumn(Modifier.fillMaxSize()) {
                items(
                    count = channels.size,
                    key = { channels[it].id },
                    contentType = ChannelsListItemContentType(ChannelsListNoKey, channels),
                ) { ChannelItemContent(channels, rightNav)(this, it) }
                if (channels.isEmpty() && !state.busy) item { Text("Каналов не найдено", Modifier.padding(16.dp)) }
                if (!state.end && channels.isNotEmpty()) item {
                    TextButton(onClick = { vm.list(search, more = true) }, enabled = !state.busy) { Text("Ещё") }
                }
            }
        }
    }

    if (creating) {
        CreateChannelDialog(
            busy = state.busy,
            onDismiss = { creating = false },
            onCreate = { name, slug, description ->
                vm.create(name, slug, description) { id ->
                    creating = false
                    rightNav.navigate(ChannelRoute(id))
                }
            },
        )
    }
}

@Composable
private fun CreateChannelDialog(
    busy: Boolean,
    onDismiss: () -> Unit,
    onCreate: (name: String, slug: String, description: String) -> Unit,
) {
    var name by remember { mutableStateOf("") }
    var slug by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Новый канал") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Название") }, singleLine = true)
                OutlinedTextField(
                    value = slug,
                    onValueChange = { slug = it.trim().lowercase() },
                    label = { Text("Адрес") },
                    isError = slug.isNotEmpty() && !ChannelRules.validAddress(slug),
                    supportingText = { Text("4–40 символов: латиница, цифры, «_»", style = MaterialTheme.typography.bodySmall) },
                    singleLine = true,
                )
                OutlinedTextField(value = description, onValueChange = { description = it }, label = { Text("Описание") })
            }
        },
        confirmButton = {
            TextButton(onClick = { onCreate(name, slug, description) }, enabled = !busy && ChannelRules.canCreate(name, slug)) {
                Text("Создать")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}
