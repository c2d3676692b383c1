package ru.garsario.garsario.feature.people

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import javax.inject.Inject

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.contacts.data.ContactNames
import ru.garsario.garsario.feature.users.data.UsersRepository

/**
 * Экран «Люди»: поиск пользователей. Стартует с пустым запросом.
 */
class PeopleViewModel @Inject constructor(
    private val users: UsersRepository,
    private val auth: AuthRepository,
    private val contactNames: ContactNames,
) : ViewModel() {
    private val _state = MutableStateFlow(PeopleState())

    // Имена из адресной книги накладываются на найденных людей.
    val state: StateFlow<PeopleState> =
        combine(_state, contactNames.names) { raw, names -> raw.withContactNames(names) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, _state.value)

    private var job: Job? = null

    init {
        // Стартуем сразу с пустым запросом, без нажатия на поиск.
        load("")
    }

    /**
     * Дебаунс ввода (300 мс).
     */
    fun setQuery(q: String) {
        _state.update { it.copy(query = q) }
        // Cancelling the pending job means only the last keystroke within 300 ms is fetched: "ab"
        // then "abc" fetches "abc" alone.
        job?.cancel()
        job =
            viewModelScope.launch {
                delay(300) // Дебаунс ввода
                // The stored query keeps the user's spaces; only the fetched text is trimmed.
                fetch(q.trim())
            }
    }

    /** Повторить поиск по текущему запросу (`query`). */
    fun retry() = load(_state.value.query.trim())

    /** Немедленный поиск (повтор, старт) — без дебаунса. */
    private fun load(q: String) {
        // Also cancels any pending debounced search, so it can't overwrite this result.
        job?.cancel()
        job =
            viewModelScope.launch {
                fetch(q)
            }
    }

    private suspend fun fetch(q: String) {
        // Запрос из одного символа пропускаем молча.
        if (q.length == 1) {
            // Earlier items and error stay as they were; only the loading flag that a cancelled
            // search left on clears.
            _state.update { it.copy(loading = false) }
            return
        }
        // Clears the previous error before a new attempt.
        _state.update { it.copy(loading = true, error = null) }
        try {
            val me = auth.state.value.user?.id
            val found =
                users
                    .searchUsers(q)
                    .mapNotNull { it.person() }
                    // Себя из результатов убираем.
                    .filter { it.id != me }
            _state.update { it.copy(loading = false, people = found) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.update { it.copy(loading = false, error = ApiErrors.message(e)) }
        }
    }

    private fun JsonObject.person(): Person? {
        // Entries without a non-blank string id are dropped.
        val userId = str("id") ?: return null
        // Имя — склейка ФИО, фолбэк на логин.
        val name =
            listOfNotNull(str("lastName"), str("firstName"), str("middleName"))
                .joinToString(" ")
                .ifBlank { str("login") ?: "Без имени" }
        return Person(userId, name, str("login"), str("avatarUrl"))
    }

    /**
     * Numbers, booleans, null and blank strings all give null.
     */
    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }
}
