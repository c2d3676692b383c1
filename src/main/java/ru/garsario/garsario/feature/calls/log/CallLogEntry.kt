package ru.garsario.garsario.feature.calls.log

import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import ru.garsario.garsario.core.util.HumanDate
import ru.garsario.garsario.core.util.RuFormats

/**
 * Запись лога «Звонков» с подписями для отображения.
 */
data class CallLogEntry(
    val id: String,
    val chatId: String,
    val chatType: String, // "direct" | "group"
    val chatTitle: String?,
    val chatAvatarUrl: String?,
    val peerId: String?,
    val systemKey: String?,
    val outgoing: Boolean, // direction === "outgoing"
    val callerName: String, // уже обрезан trim
    val callerId: String?,
    val callerAvatarUrl: String?,
    val missed: Boolean, // status === "missed"
    val durationSec: Int,
    val video: Boolean,
    val createdAt: Instant,
    /**
     * Исход звонка (`status`). По умолчанию выводится из [missed].
     */
    val result: String = if (missed) "missed" else "answered",
) {
    /** Позвонить можно только в чат без systemKey. */
    val callable: Boolean get() = systemKey == null

    val isDirect: Boolean get() = chatType == "direct"

    /** Имя для строки: обрезанный chatTitle; иначе «Без имени». */
    val title: String get() = chatTitle?.trim()?.takeIf(String::isNotEmpty) ?: NO_NAME

    /** Пропущенный ВХОДЯЩИЙ звонок. */
    val missedIncoming: Boolean get() = missed && !outgoing

    /** Подпись статуса БЕЗ длительности. */
    val statusLabel: String
        get() =
            when {
                // Missed is checked first, so an unanswered outgoing call reads «Не ответили»,
                // never «Исходящий».
                missed -> if (outgoing) "Не ответили" else "Пропущенный"
                outgoing -> "Исходящий"
                else -> "Входящий"
            }

    /** Подпись статуса + длительность («Не ответили», «Входящий · 1:41»). */
    val statusText: String get() = if (missed || durationSec <= 0) statusLabel else "$statusLabel · ${RuFormats.callLogDuration(durationSec)}"

    val direction: CallDirection
        get() =
            when {
                // Order matters: this case must come before the plain missed check, or outgoing
                // misses would fall into Missed.
                missed && outgoing -> CallDirection.MissedOutgoing
                missed -> CallDirection.Missed
                outgoing -> CallDirection.Made
                else -> CallDirection.Received
            }

    /** В группе показываем инициатора отдельно, если его имя не совпадает с названием чата. */
    val showCaller: Boolean get() = !isDirect && callerName.isNotEmpty() && callerName != title

    /** Первые два слова заголовка для плитки аватарки. */
    val avatarWords: Pair<String?, String?>
        get() {
            // title is trimmed and never empty, so the first token is non-empty; "Anna Maria Lee"
            // gives ("Anna", "Maria"), a single word gives a null second.
            val w = title.split(Regex("\\s+"))
            return w.firstOrNull()?.takeIf(String::isNotEmpty) to w.getOrNull(1)
        }

    /**
     * Заголовок + текст диалога «Позвонить …» — заголовок зависит от `video`.
     */
    val confirmTitle: String get() = if (video) "Видеозвонок" else "Позвонить?"
    val confirmText: String
        get() {
            // Uses the raw chatTitle, not title, so a blank title gives plain «Позвонить?» instead
            // of naming «Без имени».
            val name = chatTitle?.trim().orEmpty()
            return if (name.isEmpty()) "Позвонить?" else "Позвонить: $name"
        }

    companion object {
        const val NO_NAME = "Без имени"

        /**
         * Парс элемента из /calls/history или /calls/missed. Без id или chatId → null;
         * остальные поля получают значения по умолчанию.
         */
        fun fromJson(
            j: JsonObject,
            now: Instant = Instant.now(),
        ): CallLogEntry? {
            // Items missing id or chatId are rejected with null; every other field has a fallback.
            val id = j.str("id") ?: return null
            val chatId = j.str("chatId") ?: return null
            // result keeps the raw status, so an absent status gives "unknown", not the
            // missed-derived default; durationSec truncates, e.g. 101.9 → 101, and a non-numeric
            // value gives 0.
            return CallLogEntry(
                id = id,
                chatId = chatId,
                chatType = j.str("chatType") ?: "group",
                chatTitle = j.str("chatTitle"),
                chatAvatarUrl = j.str("chatAvatarUrl"),
                peerId = j.str("peerId"),
                systemKey = j.str("systemKey"),
                outgoing = j.str("direction") == "outgoing",
                callerName = j.str("callerName").orEmpty().trim(),
                callerId = j.str("callerId"),
                callerAvatarUrl = j.str("callerAvatarUrl"),
                missed = j.str("status") == "missed",
                durationSec = (j["durationSec"] as? JsonPrimitive)?.doubleOrNull?.toInt() ?: 0,
                video = (j["video"] as? JsonPrimitive)?.booleanOrNull == true,
                createdAt = HumanDate.parseServerDateOr(j["createdAt"], now),
                result = j.str("status") ?: "unknown",
            )
        }
    }
}
