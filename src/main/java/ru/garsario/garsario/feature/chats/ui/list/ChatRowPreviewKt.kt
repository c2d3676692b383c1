package ru.garsario.garsario.feature.chats.ui.list

import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.ui.chat.ChatSocketEvents
import ru.garsario.garsario.feature.chats.ui.chat.TypingSignal

const val NO_MESSAGES_TEXT = "Нет сообщений"

internal fun PreviewIcon.iconWord(): String = when (this) {
    PreviewIcon.Photo -> "Фото"
    PreviewIcon.Video -> "Видео"
    PreviewIcon.Voice -> "Голосовое"
    PreviewIcon.File -> "Файл"
    PreviewIcon.Call -> "Звонок"
    PreviewIcon.VideoCall -> "Видеозвонок"
    PreviewIcon.CallMissed -> "Пропущенный звонок"
    PreviewIcon.CallNoAnswer -> "Звонок без ответа"
}

fun chatPreview(c: ChatSummary, myId: String?): ChatPreview {
    // A null lastText returns before any other check, including the call check.
    val base = c.lastText ?: return ChatPreview(text = NO_MESSAGES_TEXT)
    // Я — отправитель, если lastSenderId совпал с моим id; без id судим по
    // наличию lastStatus.
    val mine = if (myId != null && c.lastSenderId != null) c.lastSenderId == myId
    else c.lastStatus != null
    // A missing lastKind is treated as plain text.
    val kind = c.lastKind ?: "text"
    // Звонок — отдельный класс события, НЕ сообщение: ни «Вы:», ни тиков;
    // иконка и текст — по исходу и типу звонка.
    if (kind == "call") {
        return when {
            // Order matters here. A missed call from the other side is marked missed. My own
            // missed call falls through to the next branch and is shown as unanswered.
            c.lastCallMissed && !mine -> ChatPreview(
                icon = PreviewIcon.CallMissed,
                alert = true,
                text = if (c.lastCallVideo) "Пропущенный видеозвонок" else "Пропущенный звонок",
            )
            c.lastCallMissed -> ChatPreview(icon = PreviewIcon.CallNoAnswer, text = "Звонок без ответа")
            else -> ChatPreview(
                icon = if (c.lastCallVideo) PreviewIcon.VideoCall else PreviewIcon.Call,
                text = base,
            )
        }
    }

    // Direct chats never get a prefix. In groups, a blank sender name gives no prefix, and a name
    // is trimmed and followed by ": ".
    val prefix = when {
        c.isDirect -> null
        mine -> "Вы: "
        else -> c.lastSenderName?.takeIf { it.isNotBlank() }?.let { "${it.trim()}: " }
    }
    // Ticks appear only on my own messages.
    val ticks = if (mine) ticksOf(c.lastStatus) else null
    val icon = when (kind) {
        "image" -> PreviewIcon.Photo
        "video" -> PreviewIcon.Video
        "audio" -> PreviewIcon.Voice
        "file" -> PreviewIcon.File
        else -> null
    }
    // Голосовое показываем его длительностью, если она известна.
    if (icon == PreviewIcon.Voice) {
        // A zero or negative duration is treated like null and falls back to lastText.
        val dur = c.lastDurationMs?.takeIf { it > 0 }
            ?.let { RuFormats.voiceDuration(it) }
            ?: base
        return ChatPreview(
            prefix = prefix,
            text = dur,
            icon = PreviewIcon.Voice,
            accent = c.lastListened,
            ticks = ticks,
        )
    }
    return ChatPreview(prefix, ticks, icon, text = base)
}

/**
 * Any other status, including null, is shown as Sent.
 */
fun ticksOf(status: String?): LastTicks = when (status) {
    "read" -> LastTicks.Read
    "delivered" -> LastTicks.Delivered
    else -> LastTicks.Sent
}

/** Фильтр списка по вкладке и поисковому запросу.
 *  Канал — это чат с type='channel': в групповую вкладку он НЕ попадает. */
internal fun filterChats(
    chats: List<ChatSummary>,
    filter: ChatFilter,
    favorites: Set<String>,
    query: String = "",
): List<ChatSummary> {
    // The query is normalised once. An empty or all-space query lets the search filter pass every
    // chat.
    val q = query.normalizeSearch()
    return chats.filter { c ->
            when (filter) {
                ChatFilter.All -> true
                ChatFilter.Unread -> c.hasUnread
                ChatFilter.Favorites -> c.id in favorites
                // Channels are not direct, so they are excluded here explicitly.
                ChatFilter.Groups -> !c.isDirect && c.type != "channel"
                ChatFilter.Channels -> c.type == "channel"
            }
        }
        // Поиск работает поверх вкладки: подстрокой по названию чата и по
        // последнему сообщению.
        .filter { c ->
            q.isEmpty() || chatDisplayTitle(c).normalizeSearch().contains(q) ||
                (c.lastText ?: "").normalizeSearch().contains(q)
        }
}

/** Нормализация для поиска: обрезка пробелов, нижний регистр, «ё» → «е». */
private fun String.normalizeSearch(): String =
    trim().lowercase(Locale.ROOT).replace('ё', 'е')

/** Текст пустого списка для текущего фильтра или для поиска. */
internal fun emptyFilterText(filter: ChatFilter, searching: Boolean): String =
    if (searching) "Ничего не нашлось"
    else when (filter) {
        // All and Channels both fall into the else branch and share its text.
        ChatFilter.Unread -> "Все сообщения прочитаны"
        ChatFilter.Favorites -> "Нет избранных чатов. Нажмите на чат и держите, затем — сердечко"
        ChatFilter.Groups -> "Нет групповых чатов"
        else -> "Нет личных чатов"
    }

/**
 * Сигнал «печатает…» для списка: chatId берётся из сырого события `typing`,
 * сам разбор делает [ChatSocketEvents].
 */
internal fun listTyping(data: JsonElement?, myId: String?): Pair<String, TypingSignal>? {
    // chatId must be a JSON string. A number, a null, or a non-object payload yields null.
    val chatId = (data as? JsonObject)?.get("chatId")
        ?.let { it as? JsonPrimitive }?.takeIf { it.isString }?.content ?: return null
    val signal = ChatSocketEvents.typing(data, chatId, myId) ?: return null
    return chatId to signal
}

internal fun typingLabel(signal: TypingSignal, direct: Boolean): String =
    ChatSocketEvents.typingLabel(signal, direct)

/** true, если выбор не пуст и у всех выбранных чатов есть признак [flag]. */
internal fun allHave(selected: List<ChatSummary>, flag: (ChatSummary) -> Boolean): Boolean =
    selected.isNotEmpty() && selected.all(flag)
