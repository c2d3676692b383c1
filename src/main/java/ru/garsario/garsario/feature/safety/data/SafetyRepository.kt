/*
 * Wraps the safety and moderation endpoints (legal metadata, terms acceptance, reports, blocking,
 * account deletion and the admin report queue) into SafetyResult values, and exposes three
 * observable states. Most requests go through call(), which rethrows cancellation, turns a 404
 * into NotSupported and any other exception into Failed with a message. Calls that touch the
 * profile capture a session from AuthRepository before the request and pass it back afterwards.
 * The open-report badge is driven by two collectors started in init: a change of admin role and a
 * report:new socket event both lead to a fire-and-forget reread through adminReports(), which also
 * sets the support flag.
 */
package ru.garsario.garsario.feature.safety.data

import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.log.Log
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.feature.auth.data.AuthApi
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.auth.data.UserModel
import ru.garsario.garsario.ui.avatar.AvatarStoryBadges

@Singleton
class SafetyRepository @Inject constructor(
    private val api: SafetyApi,
    private val authApi: AuthApi,
    private val auth: AuthRepository,
    private val reported: ReportedContent,
    socket: SocketService,
    @ApplicationScope private val scope: CoroutineScope,
) {
    /** Юридические ссылки; обновляются из legalMeta(). */
    private val _legalUrls = MutableStateFlow(LegalUrls())
    val legalUrls: StateFlow<LegalUrls> = _legalUrls.asStateFlow()

    /** Кол-во открытых жалоб, обновляется по socket-событию report:new. */
    private val _openReports = MutableStateFlow(0)
    val openReports: StateFlow<Int> = _openReports.asStateFlow()

    /** false, если backend ответил 404 на `adminReports()`. */
    private val _adminReportsSupported = MutableStateFlow(true)
    val adminReportsSupported: StateFlow<Boolean> = _adminReportsSupported.asStateFlow()

    init {
        // Жалобы есть только у admin. Бейдж обновляем при входе в admin-роль
        // и обнуляем при уходе из неё — иначе цифра одной сессии тащится
        // в следующую.
        scope.launch {
            // Mapping to a single boolean and then applying distinctUntilChanged means other auth
            // emissions that keep the same admin status do not refetch. For example, a profile
            // update while already an admin triggers nothing.
            auth.state
                .map { it.status == AuthStatus.Authenticated && it.user?.isAdmin == true }
                .distinctUntilChanged()
                .collect { admin ->
                    if (admin) refreshOpenReports() else _openReports.value = 0
                }
        }
        // Новая жалоба → перечитать бейдж с сервера.
        scope.launch {
            // isAdmin() reads the auth state when each event arrives, so report:new events
            // received by a non-admin are ignored.
            socket.events.collect { e ->
                if (e.name == EVENT_REPORT_NEW && isAdmin()) refreshOpenReports()
            }
        }
    }

    private fun isAdmin(): Boolean = auth.state.value.user?.isAdmin == true

    /** Best-effort: null при ошибке или пустом ответе (тогда остаются
     *  текущие ссылки). */
    suspend fun legalMeta(): LegalMeta? = try {
        // When fromJson returns null, also is skipped and the current links stay in place.
        LegalMeta.fromJson(api.legalMeta())?.also { _legalUrls.value = it.urls }
    } catch (error: CancellationException) {
        throw error
    } catch (e: Exception) {
        Log.i(TAG, "legal/meta: ${ApiErrors.status(e) ?: e.javaClass.simpleName}")
        null
    }

    /** Свежий профиль с сервера. null при ошибке или смене сессии. */
    suspend fun freshMe(): UserModel? {
        val captured = auth.captureProfileSession()
        return try {
            // checkProfileSession runs inside the try, so anything it throws ends as null rather
            // than reaching the caller.
            auth.checkProfileSession(captured)
            val me = authApi.me(RequestSessionEpoch(captured.epoch))
            // setUser gets the captured session. The fetched profile is returned only when setUser
            // reports true, and null otherwise.
            me.takeIf { auth.setUser(it, captured) }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) { null }
    }

    /** Фиксация принятой версии условий использования. */
    suspend fun acceptTerms(version: String): SafetyResult<Unit> {
        val captured = auth.captureProfileSession()
        val r = call {
            api.acceptTerms(
                buildJsonObject { put("version", version) },
                RequestSessionEpoch(captured.epoch),
            )
        }
        // 404 = backend ещё без версионирования — клиент всё равно считает
        // принятие локальным (иначе акцепт вечно повторялся бы).
        // Результат ошибки сохраняется.
        val applied = when (r) {
            is SafetyResult.Ok -> true
            // NotSupported counts as applied, so the accepted version is still written into the
            // local user.
            SafetyResult.NotSupported -> true
            is SafetyResult.Failed -> false
        }
        if (applied) {
            // If the local update is refused for the captured session, the method ends with
            // cancellation instead of returning a result. This happens even though the request
            // itself may have succeeded.
            if (!auth.updateUser(captured) { it.copy(termsAcceptedVersion = version) }) {
                throw CancellationException("Profile session changed")
            }
        }
        // NotSupported reaches the caller as Ok(Unit). Only Failed is passed through.
        return if (r is SafetyResult.Failed) r else SafetyResult.Ok(Unit)
    }

    /**
     * The target is hidden locally only after a successful report. map drops the server payload.
     */
    suspend fun report(target: ReportTarget, reason: ReportReason, comment: String?): SafetyResult<Unit> =
        call { api.report(ReportRequest.body(target, reason, comment)) }
            .also { if (it is SafetyResult.Ok) reported.hide(target) }
            .map { Unit }

    /** Единый probe доступности блокировок. Mutex исключает параллельные
     *  запросы. */
    private val blockProbe = Mutex()

    /** Кэш результата probe; читается и пишется под blockProbe. */
    @Volatile private var blockSupported: Boolean? = null

    /**
     * withLock serialises the probe. A second caller waits for the first one and then reads the
     * cached value it stored.
     */
    suspend fun canBlock(): Boolean = blockProbe.withLock {
        // The return leaves canBlock from inside the inline lambda, and withLock still releases
        // the mutex.
        blockSupported?.let { return it }
        // Only the outcome of myBlocks() is used. The list it returns is ignored.
        when (call { api.myBlocks() }) {
            is SafetyResult.Ok -> { blockSupported = true; true }
            SafetyResult.NotSupported -> { blockSupported = false; false }
            // При сбое ответ не кэшируем — повторим при следующем вызове.
            is SafetyResult.Failed -> true
        }
    }

    suspend fun block(userId: String): SafetyResult<Unit> {
        val badgeStore = AvatarStoryBadges.store
        // The badge store owner is read before the request so it can be compared once the request
        // returns.
        val beforeBlock = badgeStore.state.value.owner
        val result = call { api.block(userId) }.map { Unit }
        // Сбрасываем бейдж историй заблокированного, только если владелец
        // хранилища не сменился за время запроса.
        if (result is SafetyResult.Ok && beforeBlock != null && badgeStore.state.value.owner == beforeBlock) {
            badgeStore.invalidate(beforeBlock, userId)
        }
        return result
    }

    suspend fun deleteAccount(): SafetyResult<Unit> {
        val captured = auth.captureAccountEnd()
        val result = try {
            // Uses the raw response instead of call(), so 405 is treated like 404 and the server's
            // error body can supply the message.
            val response = api.deleteMe(
                DeleteAccountRules.body(),
                RequestSessionEpoch(captured.epoch),
            )
            when {
                response.isSuccessful -> SafetyResult.Ok(Unit)
                // Example: a 500 with no message that can be read from the body becomes
                // Failed("Сервер ответил ошибкой 500").
                response.code() == 404 || response.code() == 405 -> SafetyResult.NotSupported
                else -> SafetyResult.Failed(
                    response.errorBody()?.string()?.let(ApiErrors::serverMessage)
                        ?: "Сервер ответил ошибкой ${response.code()}",
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (e: Exception) {
            SafetyResult.Failed(ApiErrors.message(e))
        }
        // Only Ok notifies AuthRepository. NotSupported and Failed leave the session untouched.
        if (result is SafetyResult.Ok) {
            // Сервер удалил аккаунт — сообщаем об этом AuthRepository.
            auth.accountDeleted(captured)
        }
        return result
    }

    // ── admin ─────────────────────────────────────────────

    suspend fun adminReports(): SafetyResult<List<AdminReport>> = call { AdminReport.listFrom(api.adminReports()) }
        .also { result ->
            when (result) {
                is SafetyResult.Ok -> {
                    _adminReportsSupported.value = true
                    // The badge is set to the full list size; for example, three returned reports
                    // set it to 3.
                    _openReports.value = result.value.size
                }
                SafetyResult.NotSupported -> {
                    // Backend без admin-очереди.
                    _adminReportsSupported.value = false
                    // With no admin queue on the backend, the badge is cleared and the screen can
                    // hide the feature.
                    _openReports.value = 0
                }
                // Транзиентная ошибка не означает, что очереди нет:
                // состояние не трогаем.
                is SafetyResult.Failed -> Unit
            }
        }

    suspend fun resolve(id: String, action: ReportAction): SafetyResult<Unit> =
        call { api.resolve(id, buildJsonObject { put("action", action.api) }) }
            .map { Unit }
            .also { if (it is SafetyResult.Ok) _openReports.value = (_openReports.value - 1).coerceAtLeast(0) }

    /** Перечитать бейдж с сервера. Fire-and-forget. */
    fun refreshOpenReports() {
        // Runs in the application scope, so it outlives the caller. The result is discarded, and
        // only its side effects on the state flows remain.
        scope.launch { adminReports() }
    }

    /**
     * Only Ok values are transformed. NotSupported and Failed pass through unchanged with the new
     * type parameter.
     */
    private inline fun <T, R> SafetyResult<T>.map(f: (T) -> R): SafetyResult<R> = when (this) {
        is SafetyResult.Ok -> SafetyResult.Ok(f(value))
        SafetyResult.NotSupported -> SafetyResult.NotSupported
        is SafetyResult.Failed -> this
    }

    private suspend fun <T> call(block: suspend () -> T): SafetyResult<T> = try {
        SafetyResult.Ok(block())
    } catch (error: CancellationException) {
        throw error
    } catch (e: Exception) {
        // ApiErrors.status gives null for errors without an HTTP status, so such errors become
        // Failed and not NotSupported.
        if (ApiErrors.status(e) == 404) SafetyResult.NotSupported else SafetyResult.Failed(ApiErrors.message(e))
    }

    companion object {
        /**
         * Tag used for the legal/meta log line.
         */
        private const val TAG = "XionSafety"

        /** Socket-событие о новой жалобе. */
        const val EVENT_REPORT_NEW = "report:new"
    }
}
