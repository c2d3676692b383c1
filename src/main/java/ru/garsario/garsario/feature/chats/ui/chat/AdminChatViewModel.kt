package ru.garsario.garsario.feature.chats.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatSummary

// Resolves the admin chat from the shared ChatListRepository: it is the chat
// whose `systemKey` is "admins".
class AdminChatViewModel @Inject constructor(
    private val chatList: ChatListRepository,
) : ViewModel() {

    sealed interface UiState {
        data object Loading : UiState
        data class Ready(val chat: ChatSummary) : UiState
        data object Unavailable : UiState

        /** The list hasn't loaded and the refresh failed. Surfaced so the
         *  shortcut doesn't spin forever with no way out. */
        data object Offline : UiState
    }

    /** Set once a refresh has completed without producing a list. Lets
     *  [UiState] tell "still trying" apart from "can't reach the server". */
    private val refreshFailed = MutableStateFlow(false)

    /**
     * Eagerly starts collecting at construction, so the state is already current before the screen
     * subscribes.
     */
    val state: StateFlow<UiState> = combine(
        chatList.chats,
        chatList.loaded,
        refreshFailed,
    ) { chats, loaded, failed ->
        val admin = chats.firstOrNull { it.systemKey == "admins" }
        when {
            // Checked first, so a cached admin chat still shows even when the refresh fails.
            admin != null -> UiState.Ready(admin)
            // A loaded list without the admin chat is final. Offline applies only while no list
            // has loaded.
            loaded -> UiState.Unavailable
            failed -> UiState.Offline
            else -> UiState.Loading
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, UiState.Loading)

    init {
        // Runs once per ViewModel. A false result turns Loading into Offline but never overrides
        // Ready or Unavailable.
        viewModelScope.launch {
            // Reports whether a list actually came back, so the screen can
            // stop spinning when it did not.
            refreshFailed.value = !chatList.refresh()
        }
    }
}
