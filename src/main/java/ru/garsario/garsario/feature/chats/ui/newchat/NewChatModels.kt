/*
 * Pure helpers that turn directory users, chat summaries and saved activity rows into what a
 * new-chat screen shows: alphabetical people sections, recent direct peers, a ranking of frequent
 * contacts, and a default chat title. The functions keep no state and can be called in any order.
 * The two peer lists and the people sections leave out the caller's own id and system accounts. A
 * JSON helper reads a string field.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import java.util.Locale
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.core.model.SystemAccount
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.data.db.NewChatActivityRow

/** 30-дневное окно подсчёта частоты, в миллисекундах. */
internal const val NEW_CHAT_FREQUENCY_WINDOW = 30L * 24 * 60 * 60 * 1000

/** Подпись локальной области, по которой считается частота. */
internal const val NEW_CHAT_FREQUENCY_SCOPE =
    "По сохранённой истории на этом ПК за последние 30 дней"

/** Maximum length of a chat title. */
internal const val CHAT_TITLE_MAX = 120

internal const val MIN_PEOPLE_QUERY = 2

/**
 * Users are deduplicated by id and sorted by Russian-locale lowercase name. They are then keyed by
 * the uppercase first letter of the trimmed name, and a name starting with a non-letter or empty
 * goes under "#". Because groupBy keeps insertion order, section order follows that sort.
 */
internal fun peopleSections(
    people: List<UserPick>,
    selfId: String?,
): Map<String, List<UserPick>> =
    people
        .filter { it.id != selfId && !SystemAccount.isSystem(it.id) }
        .distinctBy { it.id }
        .sortedBy { it.fullName.lowercase(Locale.forLanguageTag("ru")) }
        .groupBy { user ->
            user.fullName.trim().firstOrNull()
                ?.takeIf(Char::isLetter)
                ?.uppercaseChar()
                ?.toString()
                ?: "#"
        }

/**
 * Sorting newest first before distinctBy keeps each peer's latest chat. At most 8 peers are
 * returned, each named by the chat title.
 */
internal fun recentPeers(
    chats: List<ChatSummary>,
    selfId: String?,
): List<UserPick> =
    chats
        .filter {
            it.isDirect && it.peerId != null && it.peerId != selfId &&
                !it.peerBlocked && !it.isSystemAccount && it.lastAt != null
        }
        .sortedByDescending { it.lastAt }
        .distinctBy { it.peerId }
        .take(8)
        .map { chat ->
            UserPick(
                id = requireNotNull(chat.peerId),
                avatarUrl = chat.avatarUrl,
                localName = chat.title,
            )
        }

/**
 * Local peer ranking from saved activity: only people present in the
 * directory are eligible, and a blocked peer cannot become an eligible chip.
 */
internal fun frequentPeople(
    people: List<UserPick>,
    chats: List<ChatSummary>,
    activity: List<NewChatActivityRow>,
    ownerId: String?,
): List<FrequentPerson> {
    if (ownerId == null) return emptyList()
    // A peer flagged as blocked in any chat is excluded from every chat and from the eligible
    // users.
    val blockedPeerIds = chats.filter { it.peerBlocked }.mapNotNull { it.peerId }.toSet()
    // Activity rows for chats missing from this map group under a null peer and are dropped below.
    val peerByChat = chats
        .filter {
            it.isDirect && !it.isSelf && !it.isSystem && !it.isSystemAccount &&
                !it.peerBlocked && it.peerId != null && it.peerId != ownerId &&
                it.peerId !in blockedPeerIds
        }
        .associate { it.id to it.peerId }
    val eligible = people
        .filter { it.id != ownerId && it.id !in blockedPeerIds && !SystemAccount.isSystem(it.id) }
        .distinctBy { it.id }
        .associateBy { it.id }
    // Only rows where the owner sent messages count. Rows from several chats with one peer merge:
    // mine 3 and 2 give 5, with the later lastMineAt kept. Ties fall back to recency, then id, and
    // the top 6 are kept.
    return activity
        .filter { it.mine > 0L && it.lastMineAt != null }
        .groupBy { peerByChat[it.chatId] }
        .mapNotNull { (peerId, rows) ->
            val user = peerId?.let(eligible::get) ?: return@mapNotNull null
            FrequentPerson(
                user = user,
                mine = rows.sumOf(NewChatActivityRow::mine),
                lastMineAt = rows.maxOf { requireNotNull(it.lastMineAt) },
            )
        }
        .sortedWith(
            compareByDescending<FrequentPerson> { it.mine }
                .thenByDescending { it.lastMineAt }
                .thenBy { it.user.id },
        )
        .take(6)
}

/**
 * Typed text wins. Otherwise each selected user gives a firstName, or else a login, joined with ",
 * ", and users with neither are skipped. If nothing remains, the title is "Новый чат".
 */
internal fun newChatTitle(
    input: String,
    selected: List<UserPick>,
): String {
    val typed = input.trim()
    return if (typed.isNotEmpty()) typed.clip()
    else selected.mapNotNull {
        it.firstName?.trim()?.takeIf(String::isNotEmpty) ?: it.login?.trim()?.takeIf(String::isNotEmpty)
    }.joinToString(", ").clip().ifEmpty { "Новый чат" }
}

/**
 * A longer string keeps 119 characters, trimmed at the end, plus "…", so the result never exceeds
 * 120.
 */
private fun String.clip(): String =
    if (length <= CHAT_TITLE_MAX) this
    else take(CHAT_TITLE_MAX - 1).trimEnd() + "…"

// ── JSON helpers ────────────────────────────────────────────────────────────

internal fun JsonObject.text(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content
