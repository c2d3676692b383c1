package ru.garsario.garsario.feature.auth.data

import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.api.SessionEvents
import ru.garsario.garsario.core.api.SessionRefreshConfirmation
import ru.garsario.garsario.core.api.TokenSnapshot
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.log.Log
import ru.garsario.garsario.core.log.UiPerformance

/**
 * Репозиторий авторизации: вызывает API, хранит токены и профиль.
 * Application scope нужен, чтобы слушать [SessionEvents.expired] и [SessionEvents.refreshed] вне жизни UI.
 */
@Singleton
class AuthRepository @Inject constructor(
    private val api: AuthApi,
    private val tokens: TokenStorage,
    session: SessionEvents,
    private val hooks: Set<@JvmSuppressWildcards SessionHooks>,
    @ApplicationScope private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(AuthState())
    val state: StateFlow<AuthState> = _state.asStateFlow()
    private val _confirmation = MutableStateFlow<AuthConfirmation?>(null)
    internal val confirmation: StateFlow<AuthConfirmation?> = _confirmation.asStateFlow()
    /**
     * Increased under the tokens lock on every issued confirmation, so consumers can order them.
     */
    private var confirmationRevision = 0L
    private var lastRefresh: SessionRefreshConfirmation? = null
    /* Вход, регистрация, выход и удаление аккаунта разделяют один счётчик revision,
     * чтобы поздний ответ старого запроса не перезаписал более новое состояние. */
    @Volatile
    private var loginRequestRevision = 0L
    private var bootstrapJob: Job? = null

    /** Событие протухшей сессии вне UI сбрасывает локальное состояние входа. */
    init {
        scope.launch {
            session.expired.collect { cleared ->
                synchronized(tokens) {
                    // Logs out only if storage still holds exactly the snapshot that expired. A
                    // login made after that snapshot has different tokens and keeps its session.
                    if (tokens.snapshot() == cleared) logoutLocal()
                }
            }
        }
        scope.launch { session.refreshed.collect { acceptRefresh(it) } }
    }

    /** Восстановить сессию при старте. */
    fun bootstrap() {
        // Any second call is a no-op, even after the first restore has finished.
        if (bootstrapJob != null) return
        bootstrapJob = scope.launch { restoreSession() }
    }

    private suspend fun restoreSession() {
        // Epoch and revision are captured before the first suspension. Any login, register, logout
        // or logoutLocal after this point makes isRestoreCurrent false, and restore stops writing
        // state.
        val restoreEpoch = tokens.sessionEpoch
        val restoreRequestRevision = synchronized(tokens) { loginRequestRevision }
        val startedAt = System.nanoTime()
        var token = tokens.accessToken()
        if (token == null) {
            if (!tokens.hadSession) {
                _state.update { it.copy(status = AuthStatus.Unauthenticated) }
                return
            }
            _state.update { it.copy(status = AuthStatus.Unknown) }
            // Сессия была, но токен ещё не читается из хранилища: ждём его
            // несколько попыток, пока восстановление остаётся актуальным.
            var attempts = 0
            // Five waits of 1 s and then 55 of 3 s add up to 5 + 165 = 170 s, roughly the three
            // minutes the log message reports.
            while (token == null && attempts < 60) {
                delay(if (attempts < 5) 1_000L else 3_000L)
                if (!isRestoreCurrent(restoreEpoch, restoreRequestRevision)) return
                token = tokens.accessToken()
                attempts++
            }
            if (token == null) {
                Log.w(TAG, "токен не читается три минуты — показываем вход")
                _state.update { AuthState(status = AuthStatus.Unauthenticated) }
                return
            }
        }
        // Кладём кэшированный профиль мгновенно, чтобы приложение не мигало.
        loadCachedUser()?.let { cached ->
            /* Локальный кеш не может заново выдать authenticated после logout, который
             * очистил токены и повысил epoch: epoch, revision и наличие токена
             * проверяются под одной блокировкой. */
            synchronized(tokens) {
                if (!isRestoreCurrent(restoreEpoch, restoreRequestRevision)) return
                if (tokens.accessToken() == null) return
                _state.update { it.copy(status = AuthStatus.Authenticated, user = cached) }
            }
            UiPerformance.stage("auth-cache", startedAt)
        }
        // Тихое обновление /me. Если запрос не удался (например, нет сети при холодном
        // старте), повторяем несколько раз, не разлогинивая пользователя.
        for (waitMs in listOf(0L, 2L, 4L)) {
            // The waits 0, 2 and 4 seconds give three /me attempts with 6 s of total delay.
            if (waitMs > 0) delay(waitMs * 1_000L)
            if (!isRestoreCurrent(restoreEpoch, restoreRequestRevision)) return
            try {
                val user = api.me()
                synchronized(tokens) {
                    if (!isRestoreCurrent(restoreEpoch, restoreRequestRevision)) return
                    // The bearer is re-read under the lock after /me returns. If tokens were
                    // cleared meanwhile, neither state nor cache is touched.
                    val verifiedBearer = tokens.accessToken() ?: return
                    cacheUser(user)
                    _state.update { it.copy(status = AuthStatus.Authenticated, user = user) }
                    // Must come after the state update, because confirm only confirms when the
                    // status is Authenticated with the same user id.
                    confirm(user, verifiedBearer)
                }
                UiPerformance.stage("auth-refresh", startedAt)
                return
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Ошибка /me сама по себе не разлогинивает.
            }
            // Сетевая ошибка не удаляет сессию; вход показываем, только если токен уже стёрт.
            if (!isRestoreCurrent(restoreEpoch, restoreRequestRevision)) return
            synchronized(tokens) {
                if (!isRestoreCurrent(restoreEpoch, restoreRequestRevision)) return
                if (tokens.accessToken() == null) {
                    _state.update { it.copy(status = AuthStatus.Unauthenticated) }
                    return
                }
            }
        }
        // Reached only after all three /me attempts failed while a token was still present.
        synchronized(tokens) {
            if (!isRestoreCurrent(restoreEpoch, restoreRequestRevision)) return
            // Не трогаем уже установленную авторизацию (из кеша или параллельного входа).
            if (_state.value.status != AuthStatus.Authenticated) {
                _state.update { it.copy(status = AuthStatus.Unauthenticated) }
            }
        }
    }

    suspend fun login(identifier: String, password: String): Boolean {
        // The revision bump and the epoch read happen together under the lock. The pair identifies
        // this attempt for the checks after the network call.
        val attempt = synchronized(tokens) {
            loginRequestRevision++
            _state.update { it.copy(loading = true, error = null) }
            loginRequestRevision to tokens.sessionEpoch
        }
        return try {
            val res = api.login(buildJsonObject {
                put("identifier", identifier); put("password", password)
            })
            synchronized(tokens) {
                // A mismatch means another auth action or an epoch change happened. The newer
                // action owns loading and error, so this attempt returns false without touching
                // them.
                if (attempt.first != loginRequestRevision || attempt.second != tokens.sessionEpoch) {
                    return@synchronized false
                }
                // Tokens are saved before state becomes Authenticated, so observers of
                // Authenticated can already read the access token.
                persist(res)
                _state.update {
                    it.copy(status = AuthStatus.Authenticated, user = res.user, loading = false)
                }
                confirm(res.user, res.accessToken)
                true
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Поздний отказ старой попытки не трогает состояние, уже принадлежащее
            // другому действию пользователя.
            synchronized(tokens) {
                if (attempt.first == loginRequestRevision && attempt.second == tokens.sessionEpoch) {
                    _state.update { it.copy(loading = false, error = ApiErrors.message(e)) }
                }
            }
            false
        }
    }

    suspend fun register(body: JsonObject): Boolean {
        val attempt = synchronized(tokens) {
            loginRequestRevision++
            _state.update { it.copy(loading = true, error = null) }
            loginRequestRevision to tokens.sessionEpoch
        }
        return try {
            val res = api.register(body)
            synchronized(tokens) {
                // Тот же счётчик, что у login: успех старой регистрации не авторизует
                // после logout и не перепишет более поздний результат входа или другой регистрации.
                if (attempt.first != loginRequestRevision || attempt.second != tokens.sessionEpoch) {
                    return@synchronized false
                }
                persist(res)
                _state.update {
                    it.copy(status = AuthStatus.Authenticated, user = res.user, loading = false)
                }
                confirm(res.user, res.accessToken)
                true
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Как у login: поздняя ошибка устаревшей регистрации не сбрасывает чужое состояние.
            synchronized(tokens) {
                if (attempt.first == loginRequestRevision && attempt.second == tokens.sessionEpoch) {
                    _state.update { it.copy(loading = false, error = ApiErrors.message(e)) }
                }
            }
            false
        }
    }

    /**
     * Ручной выход: `beforeManualLogout` → отзыв refresh-токена на сервере →
     * очистка токенов → `wipeUserData` → локальный выход.
     */
    suspend fun logout() {
        // Logout does not bump the revision itself. A login or signInWithTokens started during
        // logout changes the revision and makes this logout give up at its next check.
        val captured = synchronized(tokens) {
            tokens.snapshot() to loginRequestRevision
        }
        hooks.forEach { h ->
            val current = synchronized(tokens) { isLogoutCurrent(captured) }
            // This return exits logout itself, not just the current hook. A login, logoutLocal or
            // epoch change during an earlier hook aborts the whole logout, so nothing is revoked
            // or cleared.
            if (!current) return
            try {
                h.beforeManualLogout()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Сбой хука не мешает выходу.
            }
        }
        synchronized(tokens) {
            if (!isLogoutCurrent(captured)) return
            _state.value = AuthState(status = AuthStatus.Unknown, loading = true)
        }
        // Отзываем refresh-токен на сервере до очистки локального хранилища.
        captured.first.refresh?.let { refresh ->
            try {
                api.logout(buildJsonObject { put("refreshToken", refresh) })
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Даже 401/сеть локально завершают сессию.
            }
        }
        val cleanupEligible = synchronized(tokens) {
            if (!isLogoutCurrent(captured)) return
            // Токены очищаются под той же блокировкой, в которой проверена актуальность выхода.
            tokens.clear()
            _confirmation.value = null
            tokens.sessionEpoch
        }
        // Uses the epoch read right after clear() together with the revision captured at the
        // start. Any later save or logoutLocal makes the hooks stop.
        finishExplicitLogout(cleanupEligible, captured.second)
    }

    /** Снимок epoch и revision, по которому позже проверяется, что сессия не сменилась. */
    internal fun captureAccountEnd(): AccountEnd = synchronized(tokens) {
        AccountEnd(tokens.sessionEpoch, loginRequestRevision)
    }

    /** Завершить сессию после удаления аккаунта. */
    suspend fun accountDeleted() {
        // Captures the session at call time. The internal overload lets a caller capture before
        // sending the delete request, so a session switch meanwhile is left alone.
        accountDeleted(captureAccountEnd())
    }

    internal suspend fun accountDeleted(captured: AccountEnd) {
        val cleared = synchronized(tokens) {
            if (
                tokens.sessionEpoch != captured.epoch ||
                loginRequestRevision != captured.revision
            ) {
                return
            }
            _state.value = AuthState(status = AuthStatus.Unknown, loading = true)
            tokens.clear()
            _confirmation.value = null
            // The post-clear epoch and the unchanged revision become the baseline for the hooks'
            // cleanup checks.
            tokens.sessionEpoch to loginRequestRevision
        }
        finishExplicitLogout(cleared.first, cleared.second)
    }

    private suspend fun finishExplicitLogout(epoch: Long, revision: Long) {
        /* Хуки получают проверку актуальности и коммит, который выполняется
         * только пока сессия остаётся той же. */
        val cleanup = SessionCleanup(
            current = {
                synchronized(tokens) { isFinishExplicitLogoutCurrent(epoch, revision) }
            },
            mutation = { action ->
                synchronized(tokens) {
                    if (isFinishExplicitLogoutCurrent(epoch, revision)) {
                        action()
                        true
                    } else {
                        false
                    }
                }
            },
        )
        hooks.forEach { h ->
            val current = synchronized(tokens) {
                isFinishExplicitLogoutCurrent(epoch, revision)
            }
            // As in logout, this return ends finishExplicitLogout. If the session changed, the
            // remaining hooks are skipped and logoutLocal does not run.
            if (!current) return
            try {
                h.wipeUserData(cleanup)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Сбой очистки одного хука не мешает остальным и локальному выходу.
            }
        }
        synchronized(tokens) {
            // logoutLocal bumps the revision, so any later commit through this cleanup returns
            // false and never runs its action.
            if (isFinishExplicitLogoutCurrent(epoch, revision)) logoutLocal()
        }
    }

    /** Локально забыть состояние входа (вызывается и при протухшей сессии). */
    fun logoutLocal() {
        synchronized(tokens) {
            /* Новая revision отменяет незавершённые вход, восстановление и выход. */
            loginRequestRevision++
            _confirmation.value = null
            _state.value = AuthState(status = AuthStatus.Unauthenticated)
        }
    }

    /**
     * Установить сессию из уже полученных токенов.
     * Гонка с logout разрешается через [loginRequestRevision].
     */
    fun signInWithTokens(access: String, refresh: String, user: UserModel) {
        synchronized(tokens) {
            // No epoch check here: these tokens always win, and the bump invalidates any login,
            // restore or logout still in flight.
            loginRequestRevision++
            _confirmation.value = null
            persist(AuthResponse(user = user, accessToken = access, refreshToken = refresh))
            _state.update {
                it.copy(status = AuthStatus.Authenticated, user = user, loading = false, error = null)
            }
        }
    }

    /** Обновить данные текущего пользователя (только с тем же id). */
    fun setUser(user: UserModel) {
        synchronized(tokens) {
            if (_state.value.status != AuthStatus.Authenticated) return
            if (_state.value.user?.id != user.id) return
            cacheUser(user)
            _state.update { it.copy(user = user) }
        }
    }

    /** Снимок текущей сессии для изменений профиля. */
    internal fun captureProfileSession(): AccountEnd = captureAccountEnd()

    /**
     * Выполнить [action] под блокировкой, только если сессия совпадает со снимком
     * и пользователь авторизован.
     */
    internal fun mutateProfileSession(captured: AccountEnd, action: () -> Unit): Boolean =
        synchronized(tokens) {
            if (
                tokens.sessionEpoch != captured.epoch ||
                loginRequestRevision != captured.revision ||
                _state.value.status != AuthStatus.Authenticated
            ) {
                return false
            }
            action()
            true
        }

    internal fun checkProfileSession(captured: AccountEnd) {
        // An empty action only checks the session. Throwing CancellationException makes coroutine
        // callers stop as if cancelled when the session changed.
        if (!mutateProfileSession(captured) {}) throw CancellationException("Profile session changed")
    }

    /** Identity-safe обновление `AuthState.user` для конкретного снимка. */
    internal fun setUser(user: UserModel, captured: AccountEnd): Boolean =
        synchronized(tokens) {
            // The id check and updateUser share one lock acquisition (synchronized is reentrant),
            // so the user cannot change between them.
            if (_state.value.user?.id != user.id) return false
            updateUser(captured) { user }
        }

    /** Обновление пользователя текущей сессии, отклоняющее смену пользователя. */
    internal fun updateUser(captured: AccountEnd, change: (UserModel) -> UserModel): Boolean =
        synchronized(tokens) {
            if (
                tokens.sessionEpoch != captured.epoch ||
                loginRequestRevision != captured.revision ||
                _state.value.status != AuthStatus.Authenticated
            ) return false
            val previous = _state.value.user ?: return false
            val updated = change(previous)
            // A change that returns another user id is discarded, and neither cache nor state is
            // written.
            if (updated.id != previous.id) return false
            cacheUser(updated)
            _state.update { it.copy(user = updated) }
            true
        }

    fun clearError() = _state.update { it.copy(error = null) }

    /**
     * Принять событие обновления токенов, только если оба токена относятся
     * к одной установке того же `user.id`.
     */
    internal fun acceptRefresh(event: SessionRefreshConfirmation): Boolean = synchronized(tokens) {
        // Rejects the event unless all hold: before and after share an epoch, both access tokens
        // and the new refresh token exist, and storage still equals event.after. Its revision must
        // also be strictly above the last accepted one (so the first must be above 0), and no
        // request may be loading while the user is authenticated.
        if (
            event.before.epoch != event.after.epoch ||
            event.before.access == null ||
            event.after.access == null ||
            event.after.refresh == null ||
            tokens.snapshot() != event.after ||
            event.revision <= (lastRefresh?.revision ?: 0L) ||
            _state.value.loading ||
            _state.value.status != AuthStatus.Authenticated
        ) return false
        val owner = _state.value.user?.id ?: return false
        // Both access tokens must give the same non-null installationSid for the current user
        // id, otherwise nothing is confirmed.
        val beforeSid = installationSid(event.before.access, owner) ?: return false
        if (beforeSid != installationSid(event.after.access, owner)) return false
        _confirmation.value = AuthConfirmation(
            ownerId = owner,
            loginEpoch = event.after.epoch,
            revision = ++confirmationRevision,
            confirmedBearer = event.after.access,
            precedingBearer = event.before.access,
        )
        // Recorded only on acceptance, so a rejected event never raises the revision floor.
        lastRefresh = event
        true
    }

    private fun persist(res: AuthResponse) {
        // Tokens are stored first. If caching the user fails, the session still stands because
        // cacheUser swallows its errors.
        tokens.save(res.accessToken, res.refreshToken)
        cacheUser(res.user)
    }

    /**
     * Вызывается под блокировкой [tokens]; подтверждает bearer только для
     * текущего авторизованного пользователя.
     */
    private fun confirm(user: UserModel, verifiedBearer: String) {
        try {
            if (
                _state.value.status != AuthStatus.Authenticated ||
                _state.value.user?.id != user.id
            ) return
            _confirmation.value = AuthConfirmation(
                ownerId = user.id,
                loginEpoch = tokens.sessionEpoch,
                revision = ++confirmationRevision,
                confirmedBearer = verifiedBearer,
            )
        } catch (_: Exception) {
            // Без подтверждения обычный вход остаётся рабочим.
        }
    }

    private fun loadCachedUser(): UserModel? = try {
        // A missing or undecodable cache yields null, and restore then waits for /me instead.
        tokens.cachedUserJson()?.let { xionJson.decodeFromString(UserModel.serializer(), it) }
    } catch (_: Exception) { null }

    private fun cacheUser(user: UserModel) {
        try { tokens.saveUserJson(xionJson.encodeToString(UserModel.serializer(), user)) }
        catch (_: Exception) { /* кэш — лишь оптимизация */ }
    }

    /**
     * loginRequestRevision is volatile, so unlocked checks see fresh values. Checks that guard a
     * write are repeated under the lock.
     */
    private fun isRestoreCurrent(
        restoreEpoch: Long,
        restoreRequestRevision: Long,
    ) = tokens.sessionEpoch == restoreEpoch && loginRequestRevision == restoreRequestRevision

    private fun isLogoutCurrent(
        captured: Pair<TokenSnapshot, Long>,
    ) = tokens.sessionEpoch == captured.first.epoch &&
        loginRequestRevision == captured.second

    private fun isFinishExplicitLogoutCurrent(
        epoch: Long,
        revision: Long,
    ) = tokens.sessionEpoch == epoch && loginRequestRevision == revision

    private companion object {
        const val TAG = "XionAuth"
    }
}
