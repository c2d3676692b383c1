package ru.garsario.garsario.feature.channels

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import java.io.File
import kotlinx.coroutines.launch
import ru.garsario.garsario.app.di.xionViewModel
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.view.PhotoViewerDialog
import ru.garsario.garsario.feature.chats.ui.media.view.VideoPlayerDialog
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.GalleryServicesHolder
import ru.garsario.garsario.feature.feed.data.Post
import ru.garsario.garsario.feature.safety.ui.ReportFlowHost
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.Scaffold
import ru.garsario.garsario.ui.motion.Switch
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.wallpaper.ChatWallpaper

private enum class ChannelDialog { Settings, Bots, Delete }

/**
 * Канал: подписка, звук, публикации с фото и видео, реакции и удаление; владельцу — настройки,
 * аватар, боты и удаление канала. Канал погоды показывает только свой виджет.
 */
@Composable
fun ChannelScreen(channelId: String, rightNav: NavHostController) {
    val vm: ChannelsViewModel = viewModel(key = "channel:$channelId", initializer = ChannelsViewModelCreator)
    val reports = viewModel(key = "report:channels", initializer = ReportViewModelCreator)
    val wallpaper = viewModel(initializer = ChatWallpaperViewModelCreator)
    val gallery = xionViewModel<GalleryServicesHolder>().files()
    val state = vm.state.collectAsStateWithLifecycle()
    val appSettings by wallpaper.appSettings.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val selectedPosts = remember { mutableStateOf(emptySet<String>()) }
    val viewing = remember { mutableStateOf<Pair<Post, Int>?>(null) }
    val video = remember { mutableStateOf<String?>(null) }
    val deleting = remember { mutableStateOf<Post?>(null) }
    val media = remember { mutableStateOf(emptyList<File>()) }
    var draft by remember { mutableStateOf("") }
    var dialog by remember { mutableStateOf<ChannelDialog?>(null) }
    var menu by remember { mutableStateOf(false) }

    LaunchedEffect(channelId) { openChannelAndCollect(vm, channelId) }
    LaunchedEffect(state.value.error) { state.value.error?.let { showChannelSnackbar(snackbar, it) } }

    val s = state.value
    val channel = s.channel
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(channel?.name ?: s.header?.name.orEmpty())
                        (channel?.subscribers ?: s.header?.subscribers)?.let {
                            Text("$it подписчиков", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                },
                navigationIcon = { IconButton(onClick = { rightNav.popBackStack() }) { Icon(XionIcons.arrowBack, "Назад") } },
                actions = {
                    if (channel != null) {
                        TextButton(onClick = { vm.subscription(channelId) }, enabled = !s.busy) {
                            Text(if (channel.subscribed) "Отписаться" else "Подписаться")
                        }
                        if (channel.subscribed) IconButton(onClick = { vm.toggleMute(channelId) }) {
                            Icon(
                                if (channel.muted) XionIcons.notificationsOffOutlined else XionIcons.notificationsActiveOutlined,
                                if (channel.muted) "Включить звук" else "Без звука",
                            )
                        }
                        IconButton(onClick = { CopyLinkAction(Unit, ChannelLinks.shareUrl(channelId))() }) {
                            Icon(XionIcons.link, "Скопировать ссылку на канал")
                        }
                        if (channel.owner) {
                            IconButton(onClick = { menu = true }) { Icon(XionIcons.moreVert, "Управление") }
                            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                                DropdownMenuItem(text = { Text("Настройки") }, onClick = { menu = false; dialog = ChannelDialog.Settings })
                                DropdownMenuItem(text = { Text("Аватар") }, onClick = { menu = false; scope.launch { pickChannelAvatar(vm, channelId) } })
                                DropdownMenuItem(text = { Text("Боты") }, onClick = { menu = false; dialog = ChannelDialog.Bots })
                                DropdownMenuItem(text = { Text("Удалить канал") }, onClick = { menu = false; dialog = ChannelDialog.Delete })
                            }
                        }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        bottomBar = {
            if (channel?.canPublish == true && !WeatherChannel.onlyWidget(channelId, channel.slug)) {
                Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { scope.launch { pickPublishMedia(media) } }) { Icon(XionIcons.attachFile, "Фото и видео") }
                    OutlinedTextField(
                        value = draft,
                        onValueChange = { draft = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text(if (media.value.isEmpty()) "Публикация" else "Публикация · файлов: ${media.value.size}") },
                    )
                    IconButton(
                        onClick = { vm.publish(channelId, draft, media.value) { draft = ""; media.value = emptyList() } },
                        enabled = !s.busy && (draft.isNotBlank() || media.value.isNotEmpty()),
                    ) { Icon(XionIcons.send, "Опубликовать") }
                }
            }
        },
    ) { padding ->
        if (WeatherChannel.onlyWidget(channelId, channel?.slug)) {
            WeatherChannelContent(channel?.weather, s.busy, { vm.refreshWeather(channelId) }, Modifier.padding(padding))
        } else {
            ChatWallpaper(appSettings.heritageImageUrl, Modifier.fillMaxSize().padding(padding)) {
                val posts = s.posts
                LazyColumn(Modifier.fillMaxSize()) {
                    channel?.weather?.let { item { ChannelWeatherCard(it) } }
                    if (selectedPosts.value.isNotEmpty()) item {
                        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("Выбрано: ${selectedPosts.value.size}", Modifier.weight(1f))
                            TextButton(onClick = {
                                copyContent(Unit, selectedPosts.value.joinToString("\n") { ChannelLinks.postUrl(channelId, it) })
                                selectedPosts.value = emptySet()
                            }) { Text("Копировать ссылки") }
                            TextButton(onClick = { selectedPosts.value = emptySet() }) { Text("Отмена") }
                        }
                    }
                    items(
                        count = posts.size,
                        key = { posts[it].id },
                        contentType = ChannelScreenItemContentType(ChannelsListNoKey, posts),
                    ) { index ->
                        ChannelPostItemContent(
                            posts, channel, reports, vm, channelId, rightNav, selectedPosts, state, scope, gallery,
                            Unit, snackbar, viewing, video, deleting,
                        )(this, index)
                    }
                    if (!s.end && posts.isNotEmpty()) item {
                        TextButton(onClick = { vm.more(channelId) }, enabled = !s.busy) { Text("Ещё") }
                    }
                }
            }
        }
    }

    ReportFlowHost(reports) { scope.launch { showChannelSnackbar(snackbar, it) } }
    viewing.value?.let { (post, index) ->
        PhotoViewerDialog(post.photos.map { Attachment("image", it.url) }, index) { viewing.value = null }
    }
    video.value?.let { VideoPlayerDialog(Attachment("video", it)) { video.value = null } }
    deleting.value?.let { post ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { Text("Удалить публикацию?") },
            confirmButton = { TextButton(onClick = { deleting.value = null; vm.deletePost(channelId, post.id) }) { Text("Удалить") } },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("Отмена") } },
        )
    }
    if (channel != null) when (dialog) {
        ChannelDialog.Settings -> ChannelSettingsDialog(channel, s.busy, onDismiss = { dialog = null }) { name, description, comments, likes ->
            vm.settings(channelId, name, description, comments, likes) { dialog = null }
        }
        ChannelDialog.Bots -> BotsDialog(s, onBot = { vm.bot(channelId, it) }, onRevoke = { vm.revoke(channelId, it) }) {
            vm.clearToken()
            dialog = null
        }
        ChannelDialog.Delete -> AlertDialog(
            onDismissRequest = { dialog = null },
            title = { Text("Удалить канал «${channel.name}»?") },
            confirmButton = {
                TextButton(onClick = { vm.deleteChannel(channelId) { dialog = null; rightNav.popBackStack() } }) { Text("Удалить") }
            },
            dismissButton = { TextButton(onClick = { dialog = null }) { Text("Отмена") } },
        )
        null -> Unit
    }
}

@Composable
private fun ChannelSettingsDialog(
    channel: HeonChannel,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSave: (name: String, description: String, comments: Boolean, likes: Boolean) -> Unit,
) {
    var name by remember { mutableStateOf(channel.name) }
    var description by remember { mutableStateOf(channel.description) }
    var comments by remember { mutableStateOf(channel.commentsEnabled) }
    var likes by remember { mutableStateOf(channel.likesEnabled) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Настройки канала") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Название") }, singleLine = true)
                OutlinedTextField(value = description, onValueChange = { description = it }, label = { Text("Описание") })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Комментарии", Modifier.weight(1f))
                    Switch(checked = comments, onCheckedChange = { comments = it })
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Реакции", Modifier.weight(1f))
                    Switch(checked = likes, onCheckedChange = { likes = it })
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(name, description, comments, likes) }, enabled = !busy && name.isNotBlank()) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

@Composable
private fun BotsDialog(
    state: ChannelsViewModel.State,
    onBot: (String) -> Unit,
    onRevoke: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Боты канала") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                state.bots.forEach { bot ->
                    val id = bot.string("id") ?: return@forEach
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(bot.string("name") ?: id, Modifier.weight(1f))
                        TextButton(onClick = { onRevoke(id) }, enabled = !state.busy) { Text("Отозвать") }
                    }
                }
                state.newToken?.let { token ->
                    Text("Токен нового бота (показывается один раз):", style = MaterialTheme.typography.bodySmall)
                    Text(token)
                    TextButton(onClick = { copyContent(Unit, token) }) { Text("Скопировать токен") }
                }
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Имя бота") }, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(onClick = { onBot(name); name = "" }, enabled = !state.busy && name.isNotBlank()) { Text("Создать") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
    )
}
