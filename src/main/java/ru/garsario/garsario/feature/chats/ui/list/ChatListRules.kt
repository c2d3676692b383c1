package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary

// System keys of the section chats.
val SECTION_CHAT_KEYS = setOf("events", "announcements", "voting")

const val ADMINS_CHAT_KEY = "admins"
const val SUGGESTIONS_CHAT_KEY = "suggestions"

/** Chats tab: every chat that is not a system chat. */
fun isChatsTabChat(c: ChatSummary) = !c.isSystem

/** Section chats: those whose system key is one of [SECTION_CHAT_KEYS]. */
fun isSectionChat(c: ChatSummary) = c.systemKey in SECTION_CHAT_KEYS

fun isPersonalChat(c: ChatSummary) =
    isChatsTabChat(c) && c.type != "family" && !(c.type == "group" && c.familyId != null)

fun isFamilySubgroup(c: ChatSummary) = c.familyId != null && c.type == "group" && !c.isSystem

fun chatDisplayTitle(c: ChatSummary) = when {
    c.isSelf -> "Сообщение для себя"
    c.isSystemAccount -> "Система"
    else -> c.title.orIfBlank("Чат")
}

/**
 * Name parts for the avatar mark: the first word of the chat title (null when
 * empty) and the second word, if any.
 */
fun avatarNameParts(title: String): Pair<String?, String?> {
    val parts = title.trim().split(Regex("\\s+"))
    return parts.firstOrNull()?.takeIf { it.isNotEmpty() } to parts.getOrNull(1)
}

/** pinned-first, server order preserved inside each bucket. */
fun orderForList(chats: List<ChatSummary>): List<ChatSummary> {
    if (chats.none { it.pinned }) return chats
    val (p, rest) = chats.partition { it.pinned }
    return p + rest
}

fun personalChats(chats: List<ChatSummary>): List<ChatSummary> =
    orderForList(chats).filter(::isPersonalChat)

/** Per-family unread of the non-system group chats (subgroups), summed. */
fun subgroupUnreadByFamily(chats: List<ChatSummary>): Map<String, Int> {
    val out = mutableMapOf<String, Int>()
    for (c in chats) {
        val fid = c.familyId ?: continue
        if (c.isSystem || c.type != "group") continue
        out[fid] = (out[fid] ?: 0) + c.unread
    }
    return out
}

fun familyTabs(chats: List<ChatSummary>): List<FamilyTab> {
    val sub = subgroupUnreadByFamily(chats)
    return orderForList(chats).filter { it.type == "family" }.map { f ->
        FamilyTab(f, f.unread + (f.familyId?.let { sub[it] } ?: 0))
    }
}

fun familySubgroups(chats: List<ChatSummary>, familyId: String, query: String = ""): List<ChatSummary> {
    val q = query.trim().lowercase()
    return orderForList(chats).filter { it.familyId == familyId && isFamilySubgroup(it) }
        .filter { q.isEmpty() || it.title.orEmpty().lowercase().contains(q) }
}

fun subgroupTitle(c: ChatSummary) = c.title.orIfBlank("Подгруппа")

/** the admins system chat. */
fun adminChat(chats: List<ChatSummary>): ChatSummary? = chats.firstOrNull { it.systemKey == ADMINS_CHAT_KEY }

/** Missed-calls badge label: `99+` from 99 on, else the count. */
fun missedCallsLabel(n: Int): String = when {
    n >= 99 -> "99+"
    else -> "$n"
}

internal fun String?.orIfBlank(fallback: String): String = if (isNullOrBlank()) fallback else this
