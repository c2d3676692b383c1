package ru.garsario.garsario.feature.chats.ui.chat

import java.time.Instant

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.parseServerTime

/**
 * Pinned-messages logic, kept pure so date arithmetic, rotation and payload
 * parsing are testable without Compose. A pin is `PinnedMessage` = the message
 * (embedded for the preview / scroll-to) plus `pinnedAt`, optional expiry and
 * attribution.
 */
object ChatPins {
    /** Maximum simultaneous pins a chat can hold. */
    const val MAX = 3

    // Socket events about pin changes.
    const val PINNED = "message:pinned"
    const val UNPINNED = "message:unpinned"

    /** Pin duration choices (hours, label). */
    val DURATIONS = listOf(
        PinDuration(24, "24 часа"),
        PinDuration(24 * 7, "7 дней"),
        PinDuration(24 * 30, "30 дней"),
    )

    /** Default highlighted choice. */
    val DEFAULT_DURATION: PinDuration = DURATIONS[1]

    /** One pin from a single object — null if it lacks `pinnedAt` or a parsable message. */
    fun parseOne(j: JsonObject): PinnedMessage? {
        val pinnedAt = parseServerTime(j["pinnedAt"]) ?: return null
        // The message is parsed from the same object that carries the pin fields. A parse failure
        // drops this pin instead of failing the whole list.
        val message = runCatching { ChatMessage.fromJson(j) }.getOrNull() ?: return null
        return PinnedMessage(
            message = message,
            pinnedAt = pinnedAt,
            pinnedUntil = parseServerTime(j["pinnedUntil"]),
            pinnedById = j.text("pinnedById"),
            pinnedByName = j.text("pinnedByName"),
        )
    }

    /**
     * Parses a pin array into the same shape and cap the stream path
     * ([fromEvent]) produces: parse, drop pins already expired at [now],
     * de-duplicate by id, newest-first, cap at [MAX]. Anything but an array
     * gives an empty list.
     */
    fun parseList(arr: JsonElement?, now: Instant): List<PinnedMessage> {
        // Elements that are not objects are skipped. Objects without `pinnedAt` or a parsable
        // message are skipped too.
        val pins = (arr as? JsonArray).orEmpty()
            .mapNotNull { (it as? JsonObject)?.let(::parseOne) }
        // This goes through the same normalize step as the stream path, so an initial load and an
        // event produce identically filtered, ordered and capped lists.
        return normalize(pins, now)
    }

    /**
     * De-duplicates by message id, drops any already-expired pin at [now],
     * sorts newest-first (latest pin first = banner slide 1), and caps at [MAX].
     */
    fun normalize(list: List<PinnedMessage>, now: Instant): List<PinnedMessage> =
        list.filter { it.aliveAt(now) }
            .distinctBy { it.id }
            .sortedByDescending { it.pinnedAt }
            .take(MAX)

    /**
     * Builds the pin list from a `message:pinned` / `message:unpinned` payload
     * carrying the current `pins` array. Returns null for another chat, a
     * non-object payload or a missing `pins` array, so the caller leaves its
     * state untouched.
     */
    fun fromEvent(data: JsonElement?, chatId: String, now: Instant): List<PinnedMessage>? {
        val d = data as? JsonObject ?: return null
        // A missing or non-string `chatId` gives null here, so the event is ignored just like one
        // for another chat.
        if (d.text("chatId") != chatId) return null
        val arr = d["pins"] as? JsonArray ?: return null
        return parseList(arr, now)
    }

    /** Next slide of the rotating banner, cycling back to 0. */
    fun nextIndex(current: Int, size: Int): Int =
        if (size <= 0) 0 else (current + 1) % size

    /** Keeps a banner index valid after [size] shrinks (an unpin removed a slide). */
    fun clampIndex(index: Int, size: Int): Int =
        if (size <= 0) 0 else index.coerceIn(0, size - 1)

    /**
     * One-line, human label for a message in the banner / action sheet. Prefers
     * the text body; otherwise a Russian placeholder for a call, then one
     * derived from the first attachment's kind, falling back to "Сообщение".
     */
    fun preview(m: ChatMessage): String {
        // Trimming first means a body that is only whitespace falls through to the placeholders.
        val text = m.text?.trim().orEmpty()
        // Inner newlines become spaces to keep the label on one line, so "a\nb" shows as "a b".
        if (text.isNotEmpty()) return text.replace('\n', ' ')

        // A call without a body gets its own placeholder.
        if (m.type == "call") return "Звонок"

        // Without a body or any attachment, the generic placeholder is used.
        val a = m.attachments.firstOrNull() ?: return "Сообщение"
        return when (a.kind) {
            "image" -> if (m.attachments.size > 1) "Фото (${m.attachments.size})" else "Фото"
            "video" -> "Видео"
            "audio", "voice" -> "Голосовое сообщение"
            else -> a.name?.takeIf { it.isNotBlank() } ?: "Файл"
        }
    }

    /**
     * Whether [m] can be offered a pin/unpin at all (client-side guard): not for
     * local or call messages, and in system chats only for an admin.
     */
    fun canPin(m: ChatMessage, info: ChatInfo, isAdmin: Boolean): Boolean =
        !m.isLocal && m.type != "call" && (info.systemKey == null || isAdmin)

    /**
     * Only string primitives count. A numeric or boolean value under [key] gives null.
     */
    private fun JsonObject.text(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
}

/**
 * The pins of this array whose message was written after [clearedAt], the chat's clear point;
 * all of them when the chat was never cleared. Anything but an array gives an empty array.
 */
fun JsonElement.visiblePins(clearedAt: Instant?): JsonElement = JsonArray(
    (this as? JsonArray).orEmpty().filter { pin ->
        clearedAt == null ||
            (pin as? JsonObject)?.let { parseServerTime(it["createdAt"]) }?.isAfter(clearedAt) == true
    },
)
