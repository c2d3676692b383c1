package ru.garsario.garsario.core.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.garsario.garsario.core.log.Log
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton

/**
 * Singleton so that one lock and one failure memo cover every caller.
 */
@Singleton
class TokenRefresher @Inject constructor(
    private val tokens: TokenStorage,
    private val session: SessionEvents,
    @Named(BARE_CLIENT) private val bare: OkHttpClient,
    @Named(API_PREFIX) private val apiPrefix: String,
) {
    // Сериализует обновления токенов.
    private val lock = Any()

    // Последний неудачный refresh: отправленный снимок и момент сбоя.
    private var lastFailure: Pair<TokenSnapshot, Long>? = null

    // Обновляет пару после 401, полученного с отправленным снимком.
    // Возвращает свежий access либо null.
    fun refreshAfter401(sentToken: TokenSnapshot): String? = synchronized(lock) {
        val current = tokens.snapshot()
        // The epoch moves on login and logout, so refreshing an old snapshot could overwrite a
        // newer session.
        if (current.epoch != sentToken.epoch) {
            // Сессия сменилась — старый снимок не обновляем.
            return null
        }
        // Пару уже обновили после отправки запроса — отдаём её.
        if (current.access != null && current != sentToken) {
            // A refresh keeps the epoch, so a same-epoch snapshot that differs means another
            // caller already refreshed, and no request is sent.
            return current.access
        }
        // Недавний сбой для того же снимка — на сервер повторно не идём.
        lastFailure?.let { (snap, at) ->
            if (snap == sentToken && nowMs() - at < FAILURE_MEMO_MS) return null
        }
        // Access отдаём, только если эпоха за время обновления не сменилась.
        return if (doRefresh(current)) {
            lastFailure = null
            // Re-read under the store monitor so the epoch check and the access read cannot
            // straddle a concurrent clear or login.
            synchronized(tokens) {
                tokens.snapshot()
                    .takeIf { it.epoch == sentToken.epoch }
                    ?.access
            }
        } else {
            lastFailure = sentToken to nowMs()
            null
        }
    }

    // Принудительное обновление по текущему снимку, без учёта недавнего сбоя.
    suspend fun forceRefresh(): Boolean = withContext(Dispatchers.IO) {
        // Skips the memo and the epoch check but takes the same lock, so it never overlaps
        // refreshAfter401. The blocking call runs on IO.
        synchronized(lock) { doRefresh(tokens.snapshot()) }
    }

    /**
     * True only when the new pair was stored. A valid server reply is dropped if the store changed
     * meanwhile, and exceptions come back as false.
     */
    private fun doRefresh(captured: TokenSnapshot): Boolean {
        val refresh = captured.refresh
        if (refresh.isNullOrEmpty()) return false
        val body = buildJsonObject { put("refreshToken", refresh) }
            .toString()
            .toRequestBody(JSON_MEDIA)
        val request = Request.Builder()
            .url("$apiPrefix/auth/refresh")
            .post(body)
            .build()
        return try {
            bare.newCall(request).execute().use { resp ->
                if (resp.isSuccessful) {
                    val obj = xionJson.parseToJsonElement(
                        resp.body.string(),
                    ).jsonObject
                    val access = obj.string("accessToken")
                    val newRefresh = obj.string("refreshToken")
                    // A reply missing either token leaves the stored pair untouched.
                    if (access.isNullOrEmpty() || newRefresh.isNullOrEmpty()) {
                        Log.w(TAG, "refresh: в ответе нет пары токенов")
                        false
                    } else {
                        // Условное сохранение и оповещение под одним замком стора.
                        synchronized(tokens) {
                            val ok = tokens.saveRefreshed(captured, access, newRefresh)
                            if (ok) {
                                session.notifyRefreshed(
                                    captured,
                                    TokenSnapshot(access, newRefresh, captured.epoch),
                                )
                            }
                            ok
                        }
                    }
                } else if (resp.code == 401 || resp.code == 403) {
                    // Сервер отверг refresh: сессию сбрасываем, только если она всё ещё та же.
                    val expired = tokens.clearRejected(captured)
                    // Null means the pair changed after capture, so the rejection concerns a stale
                    // token and is not reported.
                    if (expired != null) {
                        Log.i(TAG, "refresh отвергнут сервером (${resp.code}) — текущая сессия истекла")
                        session.notifyExpired(expired)
                    }
                    false
                } else {
                    // Прочие ответы сервера: сессию не трогаем.
                    Log.w(TAG, "refresh: сервер ответил ${resp.code}, сессию сохраняем")
                    false
                }
            }
        } catch (e: Exception) {
            // Сетевой сбой: сессию не трогаем.
            Log.w(TAG, "refresh: ${e::class.java.simpleName}, сессию сохраняем")
            false
        }
    }

    // Монотонные часы: не зависят от перевода системного времени.
    private fun nowMs(): Long = System.nanoTime() / 1_000_000

    /**
     * Null for a missing key, JSON null, objects, numbers and booleans; only JSON strings count.
     */
    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    companion object {
        const val BARE_CLIENT = "bare"
        const val API_PREFIX = "apiPrefix"
        private const val TAG = "XionAuth"
        /**
         * A failure at t=0 makes a 401 at t=1000 ms return null without a request. From t=3000 ms
         * the server is asked again.
         */
        private const val FAILURE_MEMO_MS = 3_000L
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}
