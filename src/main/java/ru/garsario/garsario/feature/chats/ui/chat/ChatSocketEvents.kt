package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Разбор сокет-событий чата и сборка исходящих payload:
 * - `chat:typing { chatId, userId, name, typing }` → [TypingSignal];
 * - `chat:read { chatId, userId }` → прочитано собеседником;
 * - `call:ongoing { chatId, video }` / `call:cancelled { chatId | roomId }` → идущий звонок.
 */
object ChatSocketEvents {
    const val TYPING = "chat:typing"
    const val READ = "chat:read"
    const val CALL_ONGOING = "call:ongoing"
    const val CALL_CANCELLED = "call:cancelled"

    /** Время, после которого печатающий сбрасывается без стоп-сигнала. */
    const val TYPING_CLEAR_MS = 5_000L

    /** Минимальный интервал между исходящими `chat:typing`. */
    const val TYPING_THROTTLE_MS = 2_000L

    fun typing(
        data: JsonElement?,
        chatId: String,
        myId: String?,
    ): TypingSignal? {
        val d = (data as? JsonObject) ?: return null
        if (text(d, "chatId") != chatId) return null
        val userId = text(d, "userId")
        // An event without userId is never taken as our own; its signal carries an empty userId.
        if (userId != null && userId == myId) return null
        // Only an explicit false means stopped. A missing, null or non-boolean "typing" counts as
        // started.
        val typing = (d["typing"] as? JsonPrimitive)?.booleanOrNull != false
        return TypingSignal(
            typing = typing,
            name = text(d, "name")?.trim().orEmpty(),
            userId = userId.orEmpty(),
        )
    }

    /** Чужой userId из `chat:read` — признак «собеседник прочитал» (своё не считаем). */
    fun isForeignRead(
        data: JsonElement?,
        chatId: String,
        myId: String?,
    ): Boolean {
        val d = (data as? JsonObject) ?: return false
        if (text(d, "chatId") != chatId) return false
        // A read without userId is ignored. When myId is null, any userId counts as foreign.
        val userId = text(d, "userId") ?: return false
        return userId != myId
    }

    /** `call:ongoing` для этого чата → true = видео, false = аудио; иначе null. */
    fun ongoingCallVideo(
        data: JsonElement?,
        chatId: String,
    ): Boolean? {
        val d = (data as? JsonObject) ?: return null
        if (text(d, "chatId") != chatId) return null
        // For this chat, a missing or non-boolean "video" gives false (audio), never null.
        return (d["video"] as? JsonPrimitive)?.booleanOrNull == true
    }

    /** `call:cancelled` относится к этому чату (по chatId или roomId). */
    fun isCallFinished(
        data: JsonElement?,
        chatId: String,
    ): Boolean {
        val d = (data as? JsonObject) ?: return false
        return text(d, "chatId") == chatId || text(d, "roomId") == chatId
    }

    /**
     * Подпись для одного печатающего; в [direct] (ЛС) и при пустом имени —
     * нейтральная «печатает…».
     */
    fun typingLabel(
        signal: TypingSignal,
        direct: Boolean,
    ): String =
        if (direct || signal.name.isEmpty()) {
            "печатает…"
        } else {
            "${signal.name} печатает…"
        }

    /** Подпись для набора печатающих; null — никто не печатает (прятать плашку). */
    fun typingLabel(
        signals: List<TypingSignal>,
        direct: Boolean,
    ): String? =
        when {
            signals.isEmpty() -> null
            signals.size == 1 -> typingLabel(signals[0], direct)
            direct -> "печатает…"
            else -> {
                // The count uses all signals, unnamed ones included. For three signals named "A",
                // "B" and "", the label is "A и ещё 2 печатают…".
                val names = signals.map { it.name }.filter { it.isNotEmpty() }
                when {
                    // Both names are indexed below, so fewer than two non-empty names fall back to
                    // the generic plural.
                    names.size < 2 -> "печатают…"
                    signals.size == 2 -> "${names[0]} и ${names[1]} печатают…"
                    else -> "${names[0]} и ещё ${signals.size - 1} печатают…"
                }
            }
        }

    fun typingPayload(
        chatId: String,
        myName: String,
    ): JsonObject =
        buildJsonObject {
            put("chatId", chatId)
            put("name", myName)
            put("typing", true)
        }

    /**
     * Carries no name, only chatId and the stop flag.
     */
    fun stopTypingPayload(chatId: String): JsonObject =
        buildJsonObject {
            put("chatId", chatId)
            put("typing", false)
        }

    /**
     * JsonNull is itself a JsonPrimitive whose content is the text "null", so it is filtered out
     * first to return null instead. Numbers and booleans come back as their text form.
     */
    private fun text(
        obj: JsonObject,
        key: String,
    ): String? = (obj[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
}
