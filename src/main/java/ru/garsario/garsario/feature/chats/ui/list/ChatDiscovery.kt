/*
 * Turns channel JSON into ChatSummary rows and merges them with ordinary chats into one list. The
 * id prefix keeps a channel row and a chat row with the same raw id apart. The merge keeps the
 * first row for each id, puts pinned rows first, and within each group orders by lastAt, newest
 * first.
 */
package ru.garsario.garsario.feature.chats.ui.list

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.feature.channels.HeonChannel
import ru.garsario.garsario.feature.channels.bool
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.data.parseServerTime

internal const val CHANNEL_ROW_PREFIX = "channel:"

// Запрос поиска: без пробелов по краям и ведущего «@», не длиннее 100 символов.
internal fun discoveryQuery(value: String): String = value.trim().removePrefix("@").take(100)

/** Строка канала для списка чатов, собранная из JSON канала. */
internal fun channelChatRow(json: JsonObject): ChatSummary {
    val ch = HeonChannel.parse(json)
    val preview = json["lastPost"] as? JsonObject
    // Without a lastPost text, the preview falls back to the slug, so a channel with slug news
    // shows «Канал · @news».
    val text = (preview?.get("text") as? JsonPrimitive)?.content ?: "Канал · @${ch.slug}"
    // lastAt takes the last post's time and falls back to the channel's own createdAt when that is
    // null, so a channel without posts still has a time to sort by.
    return ChatSummary(
        id = CHANNEL_ROW_PREFIX + ch.id, type = "channel",
        title = ch.name, avatarUrl = ch.avatarUrl,
        lastText = text,
        lastAt = parseServerTime(preview?.get("createdAt")) ?: parseServerTime(json["createdAt"]),
        channelSubscribers = ch.subscribers,
        pinned = json.bool("pinned"),
        muted = json.bool("muted"),
        channelOwner = ch.owner,
    )
}

/** Каналы — той же строкой, единой лентой, закреплённые — наверх. */
internal fun mergeChannelRows(chats: List<ChatSummary>, channels: List<ChatSummary>): List<ChatSummary> =
    (chats + channels).distinctBy { it.id }
        .sortedWith(compareByDescending<ChatSummary> { it.pinned }.thenByDescending { it.lastAt })
