package ru.garsario.garsario.core.calls.engine

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Чистые JSON-конструкторы и разборщики payload'ов call-signaling протокола.
 */
object CallSignals {
    // --- room lifecycle / presence ---
    //
    // `conferenceControls: 1` отправляется в каждом join.

    fun join(room: String, name: String?, video: Boolean, initiator: Boolean): JsonObject = buildJsonObject {
        // A null name is written as an explicit JSON null key, not omitted.
        put("room", room); put("name", name); put("video", video); put("initiator", initiator)
        put("conferenceControls", 1)
    }

    /**
     * A null room is sent as "room": null rather than leaving the key out.
     */
    fun room(room: String?): JsonObject = buildJsonObject { put("room", room) }

    /**
     * Селективный join: поверх обычного [join] (initiator=true) добавляет clientJoinAttemptId
     * и inviteUserIds (кого пригласить).
     */
    fun joinSelected(room: String, name: String?, video: Boolean, attemptId: String, userIds: List<String>): JsonObject =
        buildJsonObject {
            // поля обычного join переносятся в builder по одному
            join(room, name, video, initiator = true).forEach { (k, v) -> put(k, v) }
            // These keys must not repeat a join field, or put would overwrite it.
            put("clientJoinAttemptId", attemptId)
            putJsonArray("inviteUserIds") { userIds.forEach { add(JsonPrimitive(it)) } }
        }
    fun moderate(room: String, callId: String, userId: String, action: String): JsonObject = buildJsonObject {
        put("room", room); put("callId", callId); put("userId", userId); put("action", action)
    }

    /** Прощание; при [byHand] добавляется reason='declined', непустой [callId] — передаётся. */
    fun decline(room: String, byHand: Boolean, callId: String? = null): JsonObject = buildJsonObject {
        put("room", room)
        if (byHand) put("reason", "declined")
        // A null or blank callId omits the key entirely, unlike room or name in other payloads.
        if (!callId.isNullOrBlank()) put("callId", callId)
    }

    /** Приглашение выбранных пользователей [userIds] в звонок комнаты [room]. */
    fun invite(room: String, userIds: List<String>, name: String, video: Boolean): JsonObject = buildJsonObject {
        put("room", room)
        putJsonArray("userIds") { userIds.forEach { add(JsonPrimitive(it)) } }
        put("name", name)
        put("video", video)
    }

    /** Адресная пересылка `data` получателю `to` (комната опциональна). */
    fun signal(room: String?, to: String, data: JsonObject): JsonObject = buildJsonObject {
        put("room", room); put("to", to); put("data", data)
    }

    // --- сигнальный data (`to`-адресный) ---
    fun offer(sdp: String): JsonObject = buildJsonObject { put("type", "offer"); put("sdp", sdp) }
    fun answer(sdp: String): JsonObject = buildJsonObject { put("type", "answer"); put("sdp", sdp) }
    fun candidate(c: RtcCandidate): JsonObject = buildJsonObject {
        put("type", "candidate")
        putJsonObject("candidate") {
            // Null sdpMid or sdpMLineIndex is sent as JSON null.
            put("candidate", c.candidate); put("sdpMid", c.sdpMid); put("sdpMLineIndex", c.sdpMLineIndex)
        }
    }

    fun media(muted: Boolean, camOff: Boolean): JsonObject = buildJsonObject {
        put("type", "media"); put("muted", muted); put("camOff", camOff)
    }

    /** Состояние сети для собеседника: "recovering" — идёт восстановление соединения, иначе "ok". */
    fun netState(recovering: Boolean): JsonObject = buildJsonObject {
        put("type", "netstate"); put("state", if (recovering) "recovering" else "ok")
    }

    /** Включить (on=true) или снять (on=false) удержание. */
    fun hold(on: Boolean): JsonObject = buildJsonObject { put("type", "hold"); put("on", on) }

    /** Просьба к собеседнику прислать новый offer (ice=true). */
    fun needOffer(): JsonObject = buildJsonObject { put("type", "need-offer"); put("ice", true) }

    /**
     * Разобрать входящий RTCIceCandidate-init (`{candidate, sdpMid, sdpMLineIndex}`).
     * null — нет объекта или строки candidate.
     */
    fun parseCandidate(c: JsonObject?): RtcCandidate? {
        if (c == null) return null
        // Only the candidate string is required; sdpMid and sdpMLineIndex may be absent.
        val sdp = c.primitive("candidate") ?: return null
        return RtcCandidate(sdp, c.primitive("sdpMid"), c.lenientInt("sdpMLineIndex"))
    }

    /**
     * Разобрать массив приглашённых (`{userId, name, avatarUrl, remainingMs, inviteRevision}`).
     * Элементы, не являющиеся объектами или без userId, пропускаются.
     */
    fun invitedFrom(raw: JsonElement?): List<InvitedPeer> {
        // Null or non-array input yields an empty list, not an error.
        val arr = raw as? JsonArray ?: return emptyList()
        return arr.mapNotNull { el ->
            if (el !is JsonObject) return@mapNotNull null
            // A numeric userId such as 42 is accepted as "42"; JSON null or an empty string drops
            // the element.
            val id = el.primitive("userId")?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            // Пустое или отсутствующее имя заменяется заглушкой
            val name = el.primitive("name")?.trim()?.takeIf { it.isNotEmpty() } ?: "Участник"
            val avatarUrl = el.primitive("avatarUrl")
            // Остаток инвайта принимается только в диапазоне 0..45000 мс, иначе null
            val rem = el.strictLong("remainingMs")?.takeIf { it in 0..45000L }
            // Ревизия инвайта принимается только положительной
            val rev = el.strictLong("inviteRevision")?.takeIf { it > 0 }
            // Rejected remainingMs or inviteRevision only null that field; the peer is kept, e.g.
            // remainingMs 60000 → null.
            InvitedPeer(id, name, avatarUrl, remainingMs = rem, inviteRevision = rev)
        }
    }
}

/**
 * JSON null, objects and arrays give null; numbers and booleans come back as their text.
 */
private fun JsonObject.primitive(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
/**
 * Accepts both 0 and "0"; a fraction like 1.5 or a non-numeric string gives null.
 */
private fun JsonObject.lenientInt(k: String): Int? =
    (this[k] as? JsonPrimitive)?.contentOrNull?.toIntOrNull()

// json-хелперы для чтения полей JsonObject. Не threading/state — чистые функции над JsonObject.

/** Строковое значение поля — только если JSON-строка; число/объект/массив/null → null. */
fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

/** Произвольное значение поля как текст: JSON-строка — без кавычек, иной примитив — его содержимое,
 *  объект/массив — их JSON-текст; null/отсутствует → null. */
fun JsonObject.text(key: String): String? = when (val v = this[key]) {
    // JsonNull is itself a JsonPrimitive, so it must be matched first; otherwise it would come
    // back as the text "null".
    null, JsonNull -> null
    is JsonPrimitive -> if (v.isString) v.content else v.toString()
    else -> v.toString()
}

/** Булево поле строго `true`: JSON-строка "true" или число — НЕ true. */
fun JsonObject.isTrue(key: String): Boolean = (this[key] as? JsonPrimitive)?.let { !it.isString && it.content == "true" } == true

/** Целочисленное поле: число-примитив → Int (дробная часть отбрасывается);
 *  не-число/строка/отсутствует → null. */
fun JsonObject.int(key: String): Int? {
    val p = this[key] as? JsonPrimitive ?: return null
    // A quoted "25" is rejected here even though its content would parse.
    if (p.isString) return null
    // Content "25.9" fails toIntOrNull and is truncated via Double to 25; "1e10" clamps to
    // Int.MAX_VALUE; "true" gives null.
    return p.content.toIntOrNull() ?: p.content.toDoubleOrNull()?.toInt()
}

/** Объектное поле: JsonObject → он; массив/примитив/отсутствует → null. */
fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

/** Строгое целочисленное поле: ТОЛЬКО не-строковый JsonPrimitive с целым содержимым —
 *  JsonPrimitive(25) ок; JsonPrimitive("25") (строка), true, дробное, Json-null, JsonObject → null. */
fun JsonObject.strictLong(key: String): Long? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toLongOrNull()

/** Массив поля: JsonArray → он; объект/примитив/отсутствует → null. */
fun JsonObject.arr(key: String): JsonArray? = this[key] as? JsonArray
