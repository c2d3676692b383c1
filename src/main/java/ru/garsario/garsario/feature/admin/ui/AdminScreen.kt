/*
 * Shows the admin panel: statistics, the heritage photo with an upload button, a visitor search
 * field and the visitor list. State flows one way. AdminViewModel exposes flows that the screen
 * collects, and actions go back through AdminRefreshAction, AdminSetQueryAction, vm.uploadHeritage
 * and the list item content. The pending state is handed to AdminItemsContent. The dialog at the
 * end of AdminScreen appears whenever pending holds an action, and it calls toggleAdmin or
 * toggleActive only after "Да". View model messages reach the snackbar through a collector that
 * lives as long as the screen.
 */
package ru.garsario.garsario.feature.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import ru.garsario.garsario.feature.admin.data.AdminStats
import ru.garsario.garsario.feature.admin.data.AdminUser
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.DesktopPullToRefreshBox
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.Scaffold
import ru.garsario.garsario.ui.motion.Switch
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.platform.PickKind
import ru.garsario.garsario.ui.platform.rememberFilePicker

/** Админка: статистика, фото наследия, поиск посетителей с тумблерами «Админ» и «Доступ». */
@Composable
fun AdminScreen(onBack: () -> Unit) {
    // The view model is built by AdminViewModelCreator from the CreationExtras receiver and then
    // cast. viewModel keeps one instance per owner, so recomposition does not rebuild it.
    val vm = viewModel<AdminViewModel> { AdminViewModelCreator(this) as AdminViewModel }
    val stats by vm.stats.collectAsState()
    val users by vm.users.collectAsState()
    val refreshing by vm.refreshing.collectAsState()
    val heritageUrl by vm.heritageUrl.collectAsState()
    val heritageBusy by vm.heritageBusy.collectAsState()
    val query by vm.query.collectAsState()
    // remember keeps the snackbar state and the pending action across recompositions, but not
    // after the screen leaves the composition.
    val snackbar = remember { SnackbarHostState() }
    val pending = remember { mutableStateOf<PendingAction?>(null) }
    // Only the first picked file is uploaded. first() throws on an empty list, so the picker must
    // call back with at least one file.
    val pickHeritage = rememberFilePicker("Фото наследия", PickKind.Images) { vm.uploadHeritage(it.first()) }

    // Because the effect is keyed on vm, the collector restarts only if the view model instance
    // changes, and it is cancelled when the screen leaves the composition.
    LaunchedEffect(vm) { vm.messages.collect(AdminSnackbarCollector(snackbar)) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Админка") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(XionIcons.arrowBack, "Назад") } },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        DesktopPullToRefreshBox(refreshing, AdminRefreshAction(vm), Modifier.padding(padding).fillMaxSize()) {
            // Stats, the photo card and the search field are always the first three items. The
            // users section then adds one item for loading or failure, or one item per user.
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item { StatsBlock(stats) }
                item {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Фото наследия", style = MaterialTheme.typography.titleMedium)
                        // The image is drawn only when a URL is set, so before any upload the card
                        // shows just the title and the button.
                        heritageUrl?.let {
                            AsyncImage(
                                it, "Фото наследия",
                                Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(12.dp)),
                                contentScale = ContentScale.Crop,
                            )
                        }
                        // While an upload runs, the button is disabled and its label changes, so a
                        // second pick cannot start from this button.
                        Button(onClick = pickHeritage, enabled = !heritageBusy) {
                            Text(if (heritageBusy) "Загрузка…" else "Выбрать фото")
                        }
                    }
                }
                item {
                    OutlinedTextField(
                        value = query,
                        onValueChange = AdminSetQueryAction(vm),
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        label = { Text("Поиск посетителей") },
                        leadingIcon = { Icon(XionIcons.search, null) },
                        singleLine = true,
                    )
                }
                // users is copied into u because a delegated property cannot be smart cast; u can
                // be, to Failed or Ready.
                when (val u = users) {
                    Loadable.Loading -> item {
                        Box(Modifier.fillMaxWidth().padding(24.dp), Alignment.Center) { CircularProgressIndicator() }
                    }
                    is Loadable.Failed -> item { Text(u.message, Modifier.padding(16.dp), MaterialTheme.colorScheme.error) }
                    is Loadable.Ready -> {
                        val list = u.value
                        // Keys come from each user's id through the lambda, which casts the
                        // element to AdminUser. A row therefore keeps its state when the list
                        // changes, and Compose requires these ids to be unique within the list.
                        items(
                            count = list.size,
                            key = AdminItemsKeyAt({ (it as AdminUser).id }, list),
                            contentType = AdminItemsContentTypeAt(AdminItemsDefaultKey, list),
                        ) { index -> AdminItemsContent(list, vm, pending)(this, index) }
                    }
                }
            }
        }
    }

    // The dialog sits outside the Scaffold. Every path clears pending: dismissing, "Отмена", and
    // "Да", where it is cleared before the toggle call.
    pending.value?.let { p ->
        AlertDialog(
            onDismissRequest = { pending.value = null },
            title = { Text(if (p.kind == PendingAction.Kind.RemoveAdmin) "Снять права админа?" else "Заблокировать?") },
            text = { Text(p.user.fullName) },
            confirmButton = {
                TextButton(onClick = {
                    pending.value = null
                    if (p.kind == PendingAction.Kind.RemoveAdmin) vm.toggleAdmin(p.user) else vm.toggleActive(p.user)
                }) { Text("Да") }
            },
            dismissButton = { TextButton(onClick = { pending.value = null }) { Text("Отмена") } },
        )
    }
}

/**
 * Shows the statistics in loading, failed or ready form. When ready, it lists the six AdminStats
 * counters as label and number rows in a fixed order.
 */
@Composable
private fun StatsBlock(stats: Loadable<AdminStats>) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Статистика", style = MaterialTheme.typography.titleMedium)
        when (stats) {
            Loadable.Loading -> CircularProgressIndicator()
            is Loadable.Failed -> Text(stats.message, color = MaterialTheme.colorScheme.error)
            is Loadable.Ready -> with(stats.value) {
                listOf(
                    "Пользователи" to users, "Семьи" to families, "Посты" to posts,
                    "События" to events, "Чаты" to chats, "Сообщения" to messages,
                ).forEach { (label, n) ->
                    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) { Text(label); Text("$n") }
                }
            }
        }
    }
}

/** Строка посетителя: аватар, имя, @логин и тумблеры «Админ» и «Доступ». */
@Composable
internal fun UserRow(user: AdminUser, onToggleAdmin: () -> Unit, onToggleActive: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UserAvatar(user.avatarUrl, user.firstName, user.lastName, userId = user.id)
        // weight(1f) gives the name column the leftover width, so the two switch columns keep
        // their natural size.
        Column(Modifier.weight(1f)) {
            Text(user.fullName, style = MaterialTheme.typography.bodyLarge)
            Text(user.subtitle, style = MaterialTheme.typography.bodySmall)
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Админ", style = MaterialTheme.typography.labelSmall)
            // The switch ignores the new value it is given and only calls onToggleAdmin. Its
            // checked state follows user.isAdmin, so it changes only when updated user data
            // arrives.
            Switch(checked = user.isAdmin, onCheckedChange = { onToggleAdmin() })
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Доступ", style = MaterialTheme.typography.labelSmall)
            // The access switch works the same way: checked follows user.isActive, and
            // onToggleActive receives no value.
            Switch(checked = user.isActive, onCheckedChange = { onToggleActive() })
        }
    }
}
