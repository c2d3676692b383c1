package ru.garsario.garsario.feature.chats.ui.list

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.api.TokenStorage

/**
 * Серверное число пропущенных звонков (поле `missedUnseen`), запрошенное с эпохой сессии [epoch]
 * (см. [RequestSessionEpoch]).
 *
 * Сессия проверяется под локом [tokens] до запроса и ещё раз перед вызовом [publish]: пока запрос
 * летел, сессия могла смениться, и тогда результат не публикуется.
 */
internal suspend fun fetchMissed084(api: MissedCallsApi, tokens: TokenStorage, epoch: Long, publish: (Int) -> Unit) {
    // Stale session: return before sending any request, so nothing is published.
    if (!synchronized(tokens) { fetchMissed084Current(tokens, epoch) }) return
    try {
        val root = api.missed(RequestSessionEpoch(epoch))
        val missedUnseen = parseMissedUnseen(root)
        // Checked again under the same lock, so publish never runs after the session changed
        // mid-request.
        synchronized(tokens) { if (fetchMissed084Current(tokens, epoch)) publish(missedUnseen) }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not swallowed by the catch-all below.
        throw e
    } catch (_: Exception) {
        // Сбой запроса или разбора — число не публикуется.
    }
}

/** Достать `missedUnseen` из ответа — целое, не меньше нуля. */
internal fun parseMissedUnseen(root: JsonObject): Int {
    val primitive = root["missedUnseen"] as? JsonPrimitive ?: return 0
    // A fractional value is truncated toward zero, e.g. 2.9 gives 2; a missing or non-numeric
    // value gives 0.
    val asInt = primitive.intOrNull ?: primitive.doubleOrNull?.toInt() ?: return 0
    // A negative count becomes 0.
    return asInt.coerceAtLeast(0)
}

/** Серверный `type` записи (поле `data`) — `"call"` для звонков, любое другое (`null`, не строка, другое значение) — нет. */
fun isCallRecord(data: JsonElement?): Boolean {
    val type = (data as? JsonObject)?.get("type") as? JsonPrimitive
    return (if (type?.isString == true) type.content else null) == "call"
}

/** Сессия с эпохой [epoch] всё ещё активна: эпоха совпадает и access-токен есть. */
private fun fetchMissed084Current(tokens: TokenStorage, epoch: Long): Boolean =
    tokens.sessionEpoch == epoch && tokens.accessToken() != null
