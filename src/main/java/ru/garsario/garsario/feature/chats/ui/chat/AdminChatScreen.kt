/*
 * Shows the admins chat: once the view model resolves the chat, it hands off to ChatScreen with a
 * route built from that chat. Until then it draws its own scaffold with a back button and a
 * spinner or an error message. The view model is taken from the Xion graph and built with a
 * SavedStateHandle from this screen's CreationExtras.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.dropUnlessResumed
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.Scaffold

/** Открывает [ChatScreen] с чатом, разрешённым [AdminChatViewModel]; до этого показывает загрузку или ошибку. */
@Composable
fun AdminChatScreen(
    nav: NavHostController,
    vm: AdminChatViewModel = viewModel {
        // VM берётся из графа Xion и получает SavedStateHandle из CreationExtras.
        val provider = Xion.graph.viewModels()[AdminChatViewModel::class.java]
            ?: error("${AdminChatViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
        // provider.get() runs inside SavedStateHolder.with, with the handle made from this
        // viewModel call's CreationExtras.
        SavedStateHolder.with(createSavedStateHandle()) { provider.get() as AdminChatViewModel }
    },
) {
    // Reading value here recomposes on every new state, and collection pauses while the lifecycle
    // is below STARTED.
    val s = vm.state.collectAsStateWithLifecycle().value
    if (s is AdminChatViewModel.UiState.Ready) {
        val chat = s.chat
        // The title falls back to "Админы" when the chat has none, and systemKey is always
        // "admins".
        ChatScreen(
            route = ChatRoute(
                chatId = chat.id,
                title = chat.title ?: "Админы",
                systemKey = "admins",
            ),
            nav = nav,
        )
        // Returning here skips the scaffold below, so ChatScreen supplies the whole UI once the
        // chat is ready.
        return
    }

    // dropUnlessResumed ignores clicks while the screen is not RESUMED, so a second tap during the
    // exit transition does not pop the stack twice.
    val onBack = dropUnlessResumed { nav.popBackStack() }
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Админы") },
            navigationIcon = { IconButton(onClick = onBack, content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }) },
        )
    }) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.Center,
        ) {
            // The Ready case cannot reach this point because of the early return; it stays so that
            // the when covers every state.
            when (s) {
                AdminChatViewModel.UiState.Loading -> CircularProgressIndicator()
                AdminChatViewModel.UiState.Unavailable -> Message("Чат админов недоступен")
                AdminChatViewModel.UiState.Offline -> Message("Ошибка сети. Проверьте подключение.")
                is AdminChatViewModel.UiState.Ready -> Unit
            }
        }
    }
}

/**
 * The 24dp padding and centered alignment keep long error text readable inside the centered Box.
 */
@Composable
private fun Message(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(24.dp),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyLarge,
    )
}
