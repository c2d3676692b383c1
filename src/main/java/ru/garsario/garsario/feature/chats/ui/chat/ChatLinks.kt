package ru.garsario.garsario.feature.chats.ui.chat

/**
 * Finds tappable `http(s)://…` and `www.…` URLs in message text. Bare hosts
 * (e.g. `example.com`) aren't matched. Trailing punctuation (`.,;:!?…'"`)
 * and unbalanced closing brackets are trimmed so "See https://example.com."
 * highlights `https://example.com`, not the dot, and a wrapping `(…)` pair
 * doesn't get sucked into the URL.
 */
object ChatLinks {
    private val URL = Regex("""(?i)(?:https?://|www\.)[^\s<>"«»]+""")

    /** Punctuation stripped one character at a time from the end of a match. */
    private const val TRAILING = ".,;:!?…'\""

    fun find(text: String): List<TextLink> {
        if (text.isEmpty()) return emptyList()
        val out = ArrayList<TextLink>()
        for (m in URL.findAll(text)) {
            // Skip matches embedded in a larger token (letter, digit, '/' or '@' right before).
            val before = text.getOrNull(m.range.first - 1)
            if (before != null &&
                (before.isLetterOrDigit() || before == '/' || before == '@')
            ) continue

            var last = m.range.last
            // Trim trailing junk, respecting brackets — ')' ']' '}' are
            // stripped only when they outnumber their opening twin in the match.
            while (last >= m.range.first &&
                needsTrim(text, m.range.first, last + 1)
            ) {
                last--
            }
            val raw = text.substring(m.range.first, last + 1)
            // Without a scheme, require at least one dot in the host portion.
            val schemed = raw.contains("://")
            val host = raw.substringAfter("://").removePrefix("www.")
                .removePrefix("WWW.")
            if (host.isEmpty() || (!schemed && !host.contains('.'))) continue
            val url = when {
                raw.startsWith("www.", ignoreCase = true) -> "https://$raw"
                else -> raw.substringBefore("://").lowercase() +
                    raw.substring(raw.substringBefore("://").length)
            }
            // Offsets index the original text with an exclusive end, covering only the trimmed
            // span even when url has a scheme added.
            out.add(TextLink(m.range.first, last + 1, url))
        }
        return out
    }

    // Keep the trailing bracket when it's balanced inside the URL.
    private fun needsTrim(text: String, start: Int, endExclusive: Int): Boolean {
        val c = text[endExclusive - 1]
        if (c in TRAILING) return true
        val pair = when (c) {
            ')' -> '(' to ')'
            ']' -> '[' to ']'
            '}' -> '{' to '}'
            else -> return false
        }
        val body = text.substring(start, endExclusive)
        val opens = body.count { it == pair.first }
        val closes = body.count { it == pair.second }
        return opens < closes // more closers than openers → trailing bracket isn't part of the URL
    }
}
