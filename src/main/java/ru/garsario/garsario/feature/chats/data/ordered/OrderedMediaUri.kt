/*
 * Accepts a media reference only if it points into /uploads/, either as a relative path or on one
 * of a fixed set of https hosts, and only in a tightly limited form. validate() returns the
 * original string or null. renderUrl() builds an absolute URL from it, and OrderedMessage checks
 * every url through validate().
 */
package ru.garsario.garsario.feature.chats.data.ordered

internal object OrderedMediaUri {
    private val printableAscii = Regex("[\\x21-\\x7e]+")
    private val absolute = Regex(
        "https://(?:media-one\\.example|cdn-two\\.example|www\\.cdn-two\\.example|api\\.app-three\\.example)(?::443)?(/uploads/.*)",
        RegexOption.IGNORE_CASE,
    )
    /**
     * The possessive quantifier stops backtracking. A segment is unreserved characters or percent
     * escapes.
     */
    private val segment = Regex("(?:[A-Za-z0-9._~-]|%[0-9A-Fa-f]{2})++")
    private val decodedSegment = Regex("[A-Za-z0-9._~-]+")
    private val revision = Regex("v=(?:0|[1-9][0-9]{0,18})")

    fun validate(value: String?): String? {
        // Only visible ASCII with no spaces, up to 2048 characters, goes further.
        if (value == null || value.length > 2048 || !printableAscii.matches(value)) return null
        // A bare "/uploads/" path passes through; an absolute URL must name a listed host,
        // optionally with port 443.
        val owned = if (value.startsWith("/uploads/")) value else absolute.matchEntire(value)?.groupValues?.get(1) ?: return null
        if (!owned.startsWith("/uploads/")) return null
        val queryParts = owned.split('?')
        // At most one '?', and the query must be exactly "v=" plus a number with no leading zero.
        if (queryParts.size > 2 || queryParts.size == 2 && !revision.matches(queryParts[1])) return null
        for (item in queryParts[0].removePrefix("/uploads/").split('/')) {
            // This also rejects empty segments ("//", trailing '/'), and ensures every '%' has two
            // hex digits for the decoding below.
            if (!segment.matches(item)) return null
            val decoded = buildString {
                var index = 0
                while (index < item.length) {
                    if (item[index] == '%') {
                        // Each escape becomes one char, so "a%41" decodes to "aA". An escape above
                        // 0x7F gives a char that decodedSegment then rejects.
                        append(item.substring(index + 1, index + 3).toInt(16).toChar())
                        index += 3
                    } else append(item[index++])
                }
            }
            // Encoded '/', '%' or dot segments are refused after decoding.
            if (!decodedSegment.matches(decoded) || decoded == "." || decoded == "..") return null
        }
        return value
    }

    /**
     * The input is returned unchanged; only relative paths gain the default host.
     */
    fun renderUrl(value: String?): String? = validate(value)?.let { if (it.startsWith("/uploads/")) "https://media-one.example$it" else it }
}
