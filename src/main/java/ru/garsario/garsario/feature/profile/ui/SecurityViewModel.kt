/*
 * Backs an account security screen. It exposes the current login taken from auth state, a sessions
 * list state that moves between Loading, Loaded and Failed, and a buffered channel of one-off user
 * messages. The init block starts the first session load. Login change, password change and
 * revoke-all each report through the message channel, and the last two then reload sessions with
 * afterChange set, so old rows are dropped. Password change runs in the application scope and
 * signs in again with the new password.
 */
package ru.garsario.garsario.feature.profile.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.users.data.UsersRepository

/**
 * Security screen: login / password change + the sessions list + "log out everywhere".
 */
class SecurityViewModel @Inject constructor(
    private val auth: AuthRepository,
    private val users: UsersRepository,
    @ApplicationScope private val appScope: CoroutineScope,
) : ViewModel() {

    /**
     * Eagerly shared and seeded with the current user's login, so the value is right from the
     * first read; it is an empty string when there is no user.
     */
    val login: StateFlow<String> = auth.state
        .map { it.user?.login.orEmpty() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, auth.state.value.user?.login.orEmpty())

    private val _sessions = MutableStateFlow<Sessions>(Sessions.Loading)
    val sessions: StateFlow<Sessions> = _sessions.asStateFlow()

    /**
     * BUFFERED lets senders go on without waiting for a collector, and receiveAsFlow hands each
     * message to a single collector.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    /**
     * Keeps the latest load so the next call can cancel it.
     */
    private var loadJob: Job? = null

    init {
        loadSessions()
    }

    /**
     * @param afterChange — called right after a revoke/password change: the list is reset to
     *   Loading and the local cache is not consulted. Cancels any in-flight load so only the
     *   latest list renders.
     */
    fun loadSessions(afterChange: Boolean = false) {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            if (afterChange) _sessions.value = Sessions.Loading
            // The cache is read only when nothing is shown and this is not a post-change reload.
            // On the first load from init, for example, parsed saved sessions appear at once while
            // the network request continues.
            val hasData = _sessions.value is Sessions.Loaded
            val cached = if (!afterChange && !hasData)
                // runCatching turns a storage or parse failure into null, which leaves the list in
                // Loading.
                runCatching { users.savedSessions()?.map { SessionRow.fromJson(it) } }.getOrNull() else null
            if (!hasData && cached != null) _sessions.value = Sessions.Loaded(cached)
            if (_sessions.value !is Sessions.Loaded) _sessions.value = Sessions.Loading
            try {
                val rows = users.sessions().map { SessionRow.fromJson(it) }
                _sessions.value = Sessions.Loaded(rows)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed reload must not blank a list we already show.
                if (_sessions.value is Sessions.Loaded) return@launch
                _sessions.value = Sessions.Failed("Ошибка: ${ApiErrors.message(e)}")
            }
        }
    }

    fun changeLogin(login: String) {
        viewModelScope.launch {
            try {
                users.changeLogin(login.trim())
                _messages.send("Логин изменён")
            } catch (e: Exception) {
                _messages.send("Ошибка: логин занят или некорректен")
            }
        }
    }

    fun changePassword(current: String, next: String) {
        // Checked before any request: a 5-character password sends the warning with trySend and
        // makes no network call.
        if (next.length < MIN_PASSWORD) {
            _messages.trySend("Новый пароль минимум $MIN_PASSWORD символов")
            return
        }
        // App scope: the request may complete after this screen has gone away.
        appScope.launch {
            try {
                users.changePassword(current, next)
            } catch (e: Exception) {
                // Any error that carries a status is shown as a wrong current password; other
                // errors show the general error text.
                _messages.send(if (ApiErrors.status(e) != null) "Текущий пароль неверен" else ApiErrors.message(e))
                return@launch
            }
            // Re-login with the new password, by phone or else by login.
            val me = auth.state.value.user
            // Phone is preferred and blank values are skipped; with neither, relogged is false.
            val reloginId = me?.phone?.takeIf { it.isNotBlank() }
                ?: me?.login?.takeIf { it.isNotBlank() }
            val relogged = reloginId?.let { auth.login(it, next) } ?: false
            // When re-login fails or is skipped, the auth error is cleared and the message says a
            // new sign-in may be needed.
            if (!relogged) auth.clearError()
            _messages.send(if (relogged) "Пароль изменён"
                else "Пароль изменён. Возможно, потребуется повторный вход.")
            loadSessions(afterChange = true)
        }
    }

    fun revokeAll() {
        viewModelScope.launch {
            try {
                users.revokeAllSessions()
                _messages.send("Все сессии завершены. Возможно, потребуется повторный вход.")
            } catch (e: Exception) {
                _messages.send("Ошибка: ${ApiErrors.message(e)}")
            }
            // Runs whether the revoke succeeded or failed, and afterChange first resets the list
            // to Loading.
            loadSessions(afterChange = true)
        }
    }

    /**
     * States of the sessions list; Failed holds text that is ready to show.
     */
    sealed interface Sessions {
        data object Loading : Sessions
        data class Loaded(val rows: List<SessionRow>) : Sessions
        data class Failed(val message: String) : Sessions
    }

    private companion object {
        /**
         * Minimum length for the new password, checked only in changePassword.
         */
        const val MIN_PASSWORD = 6
    }
}
