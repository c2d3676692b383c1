package ru.garsario.garsario.feature.chats.ui.blocked

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatsApi

/** Заблокированные пользователи: список с сервера и разблокировка. */
class BlockedUsersViewModel @Inject constructor(
    private val api: ChatsApi,
    private val chats: ChatListRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(BlockedUsersUiState())
    val state: StateFlow<BlockedUsersUiState> = _state.asStateFlow()

    init { load() }

    fun load() {
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                val people = api.blocks().mapNotNull(BlockedUser::fromJson)
                _state.update { it.copy(loading = false, people = people) }
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                _state.update { it.copy(loading = false, error = ApiErrors.message(e)) }
            }
        }
    }

    /** Unblocks one person; the row leaves the list once the server agrees. */
    fun unblock(userId: String) {
        if (userId in _state.value.busy) return
        _state.update { it.copy(busy = it.busy + userId, error = null) }
        viewModelScope.launch {
            try {
                chats.setBlocked(userId, false)
                _state.update { s -> s.copy(people = s.people?.filterNot { it.userId == userId }) }
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                _state.update { it.copy(error = ApiErrors.message(e)) }
            } finally {
                _state.update { it.copy(busy = it.busy - userId) }
            }
        }
    }
}
