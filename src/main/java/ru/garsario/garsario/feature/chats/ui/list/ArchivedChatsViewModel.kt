/*
 * Builds the archive screen's state by combining the repository's chat list and favorites with the
 * auth state, passing the list through personalChats and then archivedChats. One-off text messages
 * go through a buffered channel that the lambda given to ChatRowCommands feeds. rowCalls is
 * exposed unchanged.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.data.ChatListRepository

class ArchivedChatsViewModel @Inject constructor(
    private val chatList: ChatListRepository,
    auth: AuthRepository,
    rowCalls: ChatRowCall,
) : ViewModel() {
    val rowCalls = rowCalls

    /**
     * receiveAsFlow hands each message to one collector only. trySend fails instead of suspending
     * when the buffer is full, so extra messages are dropped.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    val commands = ChatRowCommands(chatList, viewModelScope) { _messages.trySend(it) }

    /**
     * The initial value is built from the flows' current values, so the list shows before combine
     * first emits, but favorites stays empty until then. Upstream collection stops 5 seconds after
     * the last subscriber leaves.
     */
    val state: StateFlow<ArchivedChatsUiState> = combine(
        chatList.current,
        chatList.favorites,
        auth.state,
    ) { list, favs, account ->
        val myId = account.user?.id
        ArchivedChatsUiState(
            chats = archivedChats(personalChats(list)),
            favorites = favs,
            myId = myId,
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        ArchivedChatsUiState(
            chats = archivedChats(personalChats(chatList.current.value)),
            myId = auth.state.value.user?.id,
        ),
    )
}
