package ru.garsario.garsario.feature.chats.ui.search

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.api.ApiErrors

/** Minimum query length before a search request is sent. */
internal const val MIN_QUERY_LENGTH = 2

/** Search request delay while the user is typing. */
internal const val TYPING_PAUSE_MS = 500L

/** Context kept before the match in a snippet. */
private const val SNIPPET_LEAD = 24

/** Visible snippet length. */
private const val SNIPPET_WINDOW = 200

/** Error → Russian-language alert text. */
internal fun searchErrorText(e: Throwable): String = when (ApiErrors.status(e)) {
    // Any other status, or none at all, gets the generic connection text.
    403 -> "Нет доступа к этому чату."
    else -> "Не удалось выполнить поиск.\nПроверьте подключение к интернету."
}

/** Chat route for a hit, pointing at the found message. */
internal fun searchHitRoute(hit: MessageSearchHit, familyId: String?): ChatRoute = ChatRoute(
    chatId = hit.chatId,
    title = hit.chatTitleOrDefault,
    peerId = hit.peerId,
    type = hit.chatType,
    systemKey = hit.systemKey,
    avatarUrl = hit.chatAvatarUrl,
    familyId = familyId,
    highlightMessageId = hit.id,
    highlightAtMs = hit.createdAt.toEpochMilli(),
    isSelf = hit.isSelf
)

/** Splits a snippet of [full] around the first match of [query] into plain and highlighted parts. */
internal fun snippetParts(full: String, query: String): List<SnippetPart> {
    // Trimmed and lowercased on both sides, so matching ignores case. A blank query highlights
    // nothing.
    val q = query.trim().lowercase()
    // Lowercasing can change the string length for some code points (e.g. 'İ'), and then
    // indices from the lowercased text are not valid in the original `full`: highlight nothing.
    if (q.isEmpty() || full.lowercase().length != full.length) return listOf(SnippetPart(full, false))
    val low = full.lowercase()
    // -1 when the query is not found; then the window starts at 0 and nothing is highlighted.
    val at = low.indexOf(q)
    // Example: a match at 100 gives start 76 and a window of 76..276 with a leading "…".
    val start = if (at > SNIPPET_LEAD) at - SNIPPET_LEAD else 0
    val end = minOf(start + SNIPPET_WINDOW, full.length)
    val window = full.substring(start, end)
    val lowWin = window.lowercase()
    val parts = mutableListOf<SnippetPart>()
    if (start > 0) parts.add(SnippetPart("…", false))
    var i = 0
    while (i < window.length) {
        // Every match inside the window is highlighted, not just the first. A match cut by the
        // window's end is not.
        val m = lowWin.indexOf(q, i)
        if (m >= 0) {
            if (m > i) parts.add(SnippetPart(window.substring(i, m), false))
            parts.add(SnippetPart(window.substring(m, m + q.length), true))
            // Moving past the match keeps highlights from overlapping.
            i = m + q.length
        } else {
            parts.add(SnippetPart(window.substring(i), false)); break
        }
    }
    if (end < full.length) parts.add(SnippetPart("…", false))
    return parts
}

/** Row title: sender name, fall back to 'No name' when absent. */
internal fun senderLabel(hit: MessageSearchHit): String =
    hit.senderName.ifEmpty { "Без имени" }

/** String value of [key], or null when it is absent or not a JSON string. */
internal fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
