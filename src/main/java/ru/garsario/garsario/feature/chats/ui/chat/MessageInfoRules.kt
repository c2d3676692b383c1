package ru.garsario.garsario.feature.chats.ui.chat

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.MessageInfo

/**
 * Pure mapping + formatting for the message-info screen: the "when"
 * label, the delivery aggregation and the preview text.
 */
object MessageInfoRules {

    private val MONTHS = listOf(
        "января", "февраля", "марта", "апреля", "мая", "июня",
        "июля", "августа", "сентября", "октября", "ноября", "декабря",
    )

    /**
     * Human "when" line: "Сегодня, <time>", "Вчера, <time>", or
     * "20 августа, <time>" (with the year only for other years),
     * relative to [now] in [zone].
     */
    fun whenLabel(at: Instant, now: Instant, zone: ZoneId): String {
        // Both dates are taken in the same zone, so "today" means the calendar day there, not the
        // last 24 hours.
        val day = at.atZone(zone).toLocalDate()
        val today = now.atZone(zone).toLocalDate()
        val time = RuFormats.messageTime(at, zone)
        return when (day) {
            today -> "Сегодня, $time"
            today.minusDays(1) -> "Вчера, $time"
            else -> {
                val sameYear = day.year == today.year
                val dm = dayMonth(day)
                if (sameYear) "$dm, $time" else "$dm ${day.year}, $time"
            }
        }
    }

    /**
     * monthValue runs 1..12, so March (3) maps to index 2, giving "20 марта".
     */
    private fun dayMonth(d: LocalDate): String = "${d.dayOfMonth} ${MONTHS[d.monthValue - 1]}"

    /**
     * Aggregate tick state for the caption: read by every member →
     * [Delivery.Read]; delivered by every member → [Delivery.Delivered];
     * otherwise (or with no members) [Delivery.Sent].
     */
    fun deliveryOf(info: MessageInfo): Delivery = when {
        // Must come before the all() checks: all() on an empty list is true, so no members would
        // otherwise show Read.
        info.members.isEmpty() -> Delivery.Sent
        // Read is tested first, so it wins even when some member has no deliveredAt.
        info.members.all { it.readAt != null } -> Delivery.Read
        info.members.all { it.deliveredAt != null } -> Delivery.Delivered
        else -> Delivery.Sent
    }

    /** Body summary for the message-preview block. */
    fun previewText(m: ChatMessage): String {
        val t = m.text
        // Blank text falls through to the attachment label.
        if (!t.isNullOrBlank()) return t
        return when (m.attachments.firstOrNull()?.kind) {
            "image" -> "Фото"
            "video" -> "Видео"
            "audio" -> "Голосовое сообщение"
            "file" -> m.attachments.first().name ?: "Файл"
            else -> "Сообщение"
        }
    }
}
