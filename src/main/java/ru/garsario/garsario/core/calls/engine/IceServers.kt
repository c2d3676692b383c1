package ru.garsario.garsario.core.calls.engine

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Разбор списка STUN/TURN-серверов из ответа с полем `iceServers` и fallback,
 * с которым можно стартовать, пока реального списка ещё нет.
 *
 * Формат ответа:
 * ```
 * { iceServers: [ { urls, username?, credential? }, … ] }
 * ```
 */
object IceServers {
    /** Встроенные серверы на случай, если список ещё не получен. */
    val FALLBACK: List<IceServerSpec> = listOf(
        IceServerSpec(listOf("stun:turn.calls.example:3478")),
        IceServerSpec(listOf("stun:stun.l.google.com:19302")),
        IceServerSpec(
            urls = listOf(
                "turn:turn.calls.example:3478?transport=udp",
                "turn:turn.calls.example:3478?transport=tcp",
                "turns:turn.calls.example:5349",
                "turns:turns.calls.example:443?transport=tcp",
            ),
            username = "<turn-username>",
            credential = "<turn-credential>",
        ),
    )

    /** Задержки загрузок списка серверов. */
    val PREFETCH_DELAYS_MS: List<Long> = listOf(0L, 20_000L, 120_000L)

    /** Таймаут загрузки списка серверов. */
    const val LOAD_TIMEOUT_MS = 4_000L

    /**
     * Возвращает spec'и `iceServers` (только если TURN есть хоть в одном —
     * иначе `null`).
     *
     * Все-или-ничего: один битый URL или TURN без кредов делает недействительным
     * весь ответ.
     */
    fun parse(data: JsonElement?): List<IceServerSpec>? {
        val root = data as? JsonObject ?: return null
        val arr = root["iceServers"] as? JsonArray ?: return null
        if (arr.isEmpty()) return null
        val specs = mutableListOf<IceServerSpec>()
        var hasTurn = false
        for (entry in arr) {
            // A null or string entry rejects the whole array.
            val o = entry as? JsonObject ?: return null
            val urls: List<String> = when (val u = o["urls"]) {
                is JsonPrimitive -> {
                    // Numbers, booleans, and blank strings all reject the whole response here.
                    if (!u.isString || u.content.isBlank()) return null
                    listOf(u.content)
                }
                is JsonArray -> u.map { el ->
                    if (el !is JsonPrimitive || !el.isString || el.content.isBlank()) return null
                    el.content
                }
                else -> return null
            }
            // Only reachable with "urls": [].
            if (urls.isEmpty()) return null
            // A single turn: or turns: URL makes the whole entry TURN, so credentials are required
            // even if the entry also lists stun: URLs.
            val isTurn = urls.any { it.startsWith("turn:") || it.startsWith("turns:") }
            if (isTurn) {
                val user = (o["username"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                val cred = (o["credential"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                // An empty string counts as missing, just like a non-string value.
                if (user.isNullOrEmpty() || cred.isNullOrEmpty()) return null
                specs.add(IceServerSpec(urls, user, cred))
                hasTurn = true
            } else {
                specs.add(IceServerSpec(urls))
            }
        }
        // A response with only STUN entries is rejected as a whole, so the caller gets null
        // instead of a list that has no relay.
        return if (hasTurn) specs else null
    }
}
