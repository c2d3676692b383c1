package ru.garsario.garsario.feature.chats.ui.chat

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

import ru.garsario.garsario.feature.chats.data.parseServerTime

/**
 * Peer presence, kept pure (no Compose / Android) so the privacy filter and
 * the Russian presence phrase can be unit-tested. The chat header reads the
 * state this produces.
 */
object ChatPresence {

    const val EVENT = "presence:update"
    const val STATE = "presence:state"

    /**
     * Parses a presence object; null gives null. Any of the hidden / blocked
     * flags marks the peer hidden and suppresses online and last seen. Gender
     * is kept only when it is "male" or "female".
     */
    fun parse(j: JsonObject?): PeerPresence? {
        val user = j ?: return null
        // A single true flag is enough to hide the peer. Missing or non-boolean flags do not hide.
        val hidden = listOf("hidden", "blocked", "blockedByMe", "blockedByPeer")
            .any { user.bool(it) == true }
        // Online only on an explicit true, so a missing flag reads as offline.
        val online = !hidden && user.bool("online") == true
        val lastSeenAt = if (hidden) null else parseServerTime(user["lastSeenAt"])
        // Any other value becomes null, which makes verb() fall back to the neutral "был(а)".
        val gender = user.text("gender")?.takeIf { it == "male" || it == "female" }
        return PeerPresence(online, lastSeenAt, hidden, gender)
    }

    /**
     * Applies a presence event to the current state. Returns null for another
     * user's event, an unknown peer or an event without an `online` flag, so
     * the caller leaves its state untouched.
     */
    fun applyEvent(data: JsonElement?, peerId: String?, current: PeerPresence?): PeerPresence? {
        val d = data as? JsonObject ?: return null
        // Scoped to the open peer: events about other users are ignored.
        if (peerId == null || d.text("userId") != peerId) return null
        // Without a usable `online` flag, the event changes nothing.
        val online = d.bool("online") ?: return null
        val base = current ?: PeerPresence()
        // Without a `hidden` flag, the previous hidden state carries over.
        val hidden = d.bool("hidden") ?: base.hidden
        // Block flags can only add hiding. False block flags never clear a hidden state.
        val blocked = hidden || listOf("blocked", "blockedByMe", "blockedByPeer").any { d.bool(it) == true }
        val isOnline = online && !blocked
        // A hidden or blocked peer shows no last seen; otherwise a missing value keeps the previous one.
        val lastSeenAt = if (blocked) null else parseServerTime(d["lastSeenAt"]) ?: base.lastSeenAt
        // A presence event carries no gender — keep the current one.
        return base.copy(online = isOnline, lastSeenAt = lastSeenAt, hidden = blocked)
    }

    /**
     * The Russian past-tense verb for the peer's gender, prefixing the presence
     * phrase: "был/была" for male/female, the neutral "был(а)" otherwise.
     */
    fun verb(gender: String?): String = when (gender) {
        "male" -> "был"
        "female" -> "была"
        else -> "был(а)"
    }

    /**
     * Russian presence phrase for the chat header subtitle. A hidden peer is
     * `<verb> недавно`; online is `в сети`; otherwise a time-based
     * `<verb> сегодня / вчера / <date> в H:MM` (or `<verb> <date> <year>`
     * across a year boundary). [now] and [zone] are injected so the day-diff
     * and date are deterministic under test. Returns null for an unknown
     * presence or a missing last-seen time.
     */
    fun label(p: PeerPresence?, now: Instant, zone: ZoneId): String? {
        p ?: return null
        val verb = verb(p.gender)
        if (p.hidden) return "$verb недавно"
        if (p.online) return "в сети"
        val at = p.lastSeenAt ?: return null
        val seenDay = at.atZone(zone).toLocalDate()
        val nowDay = now.atZone(zone).toLocalDate()
        // Days are counted between calendar dates in [zone], not in 24-hour spans. Seen at 23:50
        // and now 00:10 the next day gives 1, which is "вчера".
        val days = ChronoUnit.DAYS.between(seenDay, nowDay)
        val time = time(at, zone)
        return when {
            // A last-seen time later than [now] also lands here, as "сегодня".
            days <= 0 -> "$verb сегодня в $time"
            days == 1L -> "$verb вчера в $time"
            seenDay.year == nowDay.year -> "$verb ${dayMonth(seenDay)} в $time"
            else -> "$verb ${dayMonth(seenDay)} ${seenDay.year}"
        }
    }

    // Genitive month abbreviations for the `<day> <month>` part of the phrase.
    private val MONTHS = listOf(
        "янв.", "февр.", "мар.", "апр.", "мая", "июн.",
        "июл.", "авг.", "сент.", "окт.", "нояб.", "дек.",
    )

    private fun time(at: Instant, zone: ZoneId): String {
        val t = at.atZone(zone)
        // The hour is not padded, so 9:05 rather than 09:05.
        return "${t.hour}:${t.minute.toString().padStart(2, '0')}"
    }

    /**
     * monthValue runs 1–12, so subtracting 1 indexes the 12-entry list.
     */
    private fun dayMonth(d: LocalDate): String = "${d.dayOfMonth} ${MONTHS[d.monthValue - 1]}"

    private fun JsonObject.text(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * Anything that is not a primitive holding a boolean value gives null.
     */
    private fun JsonObject.bool(key: String): Boolean? =
        (this[key] as? JsonPrimitive)?.booleanOrNull
}
