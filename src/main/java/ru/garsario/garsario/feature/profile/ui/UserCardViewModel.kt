/*
 * Drives a user card screen: load fills the state flow first from the saved profile and then from
 * a fresh fetch, while directChatId and startCall let the screen open a direct chat and call in
 * it. loadJob keeps one load running at a time.
 */
package ru.garsario.garsario.feature.profile.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.calls.CallApi
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.profile.data.PublicCard
import ru.garsario.garsario.feature.users.data.UsersRepository

/** Карточка пользователя: публичный профиль, директ-чат с ним
 *  и старт звонка в этот чат. */
class UserCardViewModel @Inject constructor(
    private val users: UsersRepository,
    private val chats: ChatListRepository,
    private val calls: CallApi,
    private val auth: AuthRepository,
) : ViewModel() {

    sealed interface CardState {
        data object Loading : CardState
        data class Ready(val card: PublicCard) : CardState
        data class Failed(val message: String) : CardState
    }

    private val _state = MutableStateFlow<CardState>(CardState.Loading)
    val state: StateFlow<CardState> = _state.asStateFlow()

    private var loadJob: Job? = null

    /** Свой id — синхронно из текущего состояния авторизации. */
    val myId: String? get() = auth.state.value.user?.id

    /** Сначала показываем сохранённую карточку (если есть), затем свежую.
     *  Ошибку загрузки показываем только когда сохранённой нет. */
    fun load(userId: String) {
        // Cancelling the earlier load stops a slower, stale request, perhaps for another user,
        // from overwriting the state.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // A saved profile that fails to read or parse counts as no saved profile, so it never
            // ends the load.
            val saved = runCatching { users.savedPublicProfile(userId)?.let { PublicCard.fromJson(it) } }.getOrNull()
            // With no saved card the state returns to Loading, clearing any card or error left
            // from an earlier load.
            _state.value = saved?.let { CardState.Ready(it) } ?: CardState.Loading
            try {
                val card = PublicCard.fromJson(users.publicProfile(userId))
                _state.value = CardState.Ready(card)
            } catch (e: CancellationException) {
                // Rethrown so that cancellation by a newer load is not shown as Failed.
                throw e
            } catch (e: Exception) {
                // When a saved card is already shown, a failed refresh leaves it on screen.
                if (saved == null) {
                    _state.value = CardState.Failed(ApiErrors.message(e))
                }
            }
        }
    }

    /** Создаёт (или получает) директ-чат с пользователем и возвращает его id. */
    suspend fun directChatId(userId: String): Result<String> = runCatching {
        // Any failure here, including a reply without a string id, comes back as a failed Result,
        // not a thrown exception.
        val chat = chats.createDirect(userId)
        (chat["id"] as? JsonPrimitive)?.contentOrNull ?: error("чат без id")
    }

    fun startCall(chatId: String, title: String) {
        calls.startCall(chatId, title, false, true)
    }
}
