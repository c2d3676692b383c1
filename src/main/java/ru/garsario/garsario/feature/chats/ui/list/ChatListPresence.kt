package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import ru.garsario.garsario.app.di.SavedStateHolder
import ru.garsario.garsario.app.di.Xion
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.shell.HomeTab

/** Id собеседников видимых на экране 1:1 чатов, где собеседник не заблокирован. */
fun visiblePresenceIds(chats: List<ChatSummary>, keys: Set<Any>): Set<String> =
    chats.asSequence()
        .filter { it.id in keys && it.isDirect && !it.peerBlocked }
        .mapNotNull { it.peerId?.takeIf { id -> id.isNotBlank() } }
        .toSet()

/** Горит ли зелёный ореол у строки списка: 1:1 чат с незаблокированным собеседником, который сейчас онлайн. */
fun chatHasOnlineGlow(chat: ChatSummary, online: Set<String>): Boolean =
    chat.isDirect && !chat.peerBlocked && chat.peerId != null && chat.peerId in online

/**
 * Онлайн-статусы собеседников, видимых в списке чатов. Наблюдение активно, только пока экран в RESUMED
 * и выбрана вкладка «Чаты».
 */
@Composable
fun rememberListPresence(listState: LazyListState, chats: List<ChatSummary>): Set<String> {
    val vm = viewModel<ChatListPresenceViewModel> {
        val provider = Xion.graph.viewModels()[ChatListPresenceViewModel::class.java]
            ?: error("${ChatListPresenceViewModel::class.java.name} нет в графе: класс должен быть `@Inject constructor(...) : ViewModel()`")
        SavedStateHolder.with(createSavedStateHandle()) { provider.get() as ChatListPresenceViewModel }
    }
    // Актуальный список чатов для snapshotFlow без пересоздания подписки.
    val currentChats by rememberUpdatedState(chats)
    // Starts false, so nothing is observed until the first resume.
    val resumed = remember { MutableStateFlow(false) }
    LifecycleResumeEffect(vm) {
        // true, пока экран в RESUMED.
        resumed.value = true
        // Reset on pause or disposal, so observation stops once the screen leaves RESUMED.
        onPauseOrDispose { resumed.value = false }
    }
    // Id видимых собеседников пересчитываются при каждом изменении layout списка.
    val presence = remember(vm, listState) {
        val input = snapshotFlow {
            // Visible item keys are matched against chat ids, so list items must be keyed by
            // ChatSummary.id or no peer is found.
            val currentKeys = listState.layoutInfo.visibleItemsInfo.mapTo(mutableSetOf()) { it.key }
            visiblePresenceIds(currentChats, currentKeys)
        }.distinctUntilChanged()
        val active = combine(resumed, vm.tabs.current) { isStarted, tab ->
            isStarted && tab == HomeTab.Chats
        }.distinctUntilChanged()
        vm.presence.observe(input, active)
    }
    // Until the first emission no row shows the online glow.
    val online by presence.collectAsStateWithLifecycle(initialValue = emptySet())
    return online
}
