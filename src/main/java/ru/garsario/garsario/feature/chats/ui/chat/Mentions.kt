/*
 * Finds, inserts and displays @login mentions in chat text. A token is '@' followed by 1 to 32
 * ASCII letters, digits or underscores. It must have no letter, digit, '_', '@' or '/' before it
 * and no letter, digit, '_' or '@' after it. Links and e-mail addresses are masked first, so an
 * '@' inside them never counts. query() reads the partial token at the cursor, members() and
 * results() choose candidates, insert() writes the chosen login back, and transformation() shows
 * known mentions by display name while the stored text keeps the login.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

import kotlin.text.Regex
import kotlin.text.RegexOption

import ru.garsario.garsario.feature.chats.data.ChatMember
import ru.garsario.garsario.feature.chats.data.ChatMembers

object Mentions {
    /**
     * Always used with matches(), so the whole string must fit: a login of 33 characters is
     * invalid.
     */
    private val login = Regex("[A-Za-z0-9_]{1,32}")
    private val tokens = Regex("(?<![\\p{L}\\p{N}_@/])@([A-Za-z0-9_]{1,32})(?![\\p{L}\\p{N}_@])")
    /**
     * Each match is replaced by as many 'x' characters as it had, so indexes in the masked text
     * equal those in the original; query() and transformation() both rely on that.
     */
    private val excluded = listOf(
        Regex("(?:\\b[a-z][a-z0-9+.-]*://|\\bmailto:|\\bwww\\.)[^\\s<>\"']+", RegexOption.IGNORE_CASE),
        Regex("\\b(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z]{2,63}[/?#][^\\s<>\"']*", RegexOption.IGNORE_CASE),
        Regex("[a-z0-9.!#$%&'*+/=?^_`{|}~-]+@[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?", RegexOption.IGNORE_CASE),
    )

    // Masks links and e-mail addresses so an '@' inside them is not read as a mention.
    private fun mentionText(text: String) = excluded.fold(text) { value, regex ->
        regex.replace(value) { "x".repeat(it.value.length) }
    }

    /**
     * Returns false when ownLogin is null or not a valid login, and compares logins without regard
     * to case.
     */
    fun mentionsLogin(text: String?, ownLogin: String?) =
        ownLogin?.takeIf(login::matches)?.let { own ->
            tokens.findAll(mentionText(text.orEmpty())).any {
                it.groupValues[1].equals(own, ignoreCase = true)
            }
        } == true

    /**
     * Judged by code point, so a letter outside the BMP counts as one word character.
     */
    private fun word(c: Int) =
        Character.isLetter(c) || Character.isDigit(c) || Character.getType(c) in setOf(
            Character.LETTER_NUMBER.toInt(),
            Character.OTHER_NUMBER.toInt(),
        ) || c == '_'.code || c == '@'.code

    fun query(value: TextFieldValue): MentionsQuery? {
        if (value.composition != null) return null
        val end = value.selection.max.coerceIn(0, value.text.length)
        // Searches backward from just before the cursor, so the query always begins at the nearest
        // '@' to its left.
        val start = value.text.lastIndexOf('@', (value.selection.min - 1).coerceAtLeast(0))
        if (start < 0 || start > value.selection.min || end <= start) return null
        // A trailing character lets an e-mail address still being typed at the end be masked.
        val masked = mentionText(value.text + if (end == value.text.length) "x" else "")
        // A masked '@' lay inside a link or e-mail address; an '@' after a word character or '/'
        // does not start a mention.
        if (masked[start] != '@' || start > 0 && (word(value.text.codePointBefore(start)) || value.text[start - 1] == '/')) return null
        // A lone '@' just typed gives an empty query, which results() matches against everyone.
        // "@ann lee" with the cursor at the end gives no query, because the space fails the
        // letter-or-digit check.
        val typed = value.text.substring(start + 1, end)
        // Any letters or digits are allowed here so display names in any script can be searched,
        // though inserted logins stay ASCII.
        if (typed.length > 64 || typed.codePoints().anyMatch { !Character.isLetterOrDigit(it) && it != '_'.code }) return null
        // A cursor inside a longer word gives no query.
        if (end < value.text.length && word(value.text.codePointAt(end))) return null
        return MentionsQuery(start, end, typed)
    }

    /**
     * Duplicate ids keep their first entry. Logins "Ann" and "ann" on two different ids are both
     * dropped.
     */
    fun members(response: ChatMembers, owner: String, directPeer: String?): List<ChatMember> {
        // Returns no one unless the owner is in the chat; a direct chat offers only its peer.
        if (response.members.none { it.id == owner }) return emptyList()
        val unique = response.members.distinctBy { it.id }.filter {
            it.id != owner && (directPeer == null || it.id == directPeer) && login.matches(it.login.orEmpty())
        }
        // Every login here matched the login pattern, so none is null; logins that differ only by
        // case are dropped because a mention cannot tell them apart.
        val counts = unique.groupingBy { it.login!!.lowercase() }.eachCount()
        return unique.filter { counts[it.login!!.lowercase()] == 1 }
    }

    /**
     * Keeps roster order, so an empty query shows the first MENTIONS_MAX_RESULTS members.
     */
    fun results(members: List<ChatMember>, query: MentionsQuery) =
        members.asSequence()
            .filter {
                it.name.contains(query.query, ignoreCase = true) ||
                    it.login.orEmpty().contains(query.query, ignoreCase = true)
            }
            .take(MENTIONS_MAX_RESULTS)
            .toList()

    fun insert(value: TextFieldValue, member: ChatMember): TextFieldValue? {
        val query = query(value) ?: return null
        val canonical = member.login?.takeIf(login::matches) ?: return null
        // The trailing space ends the token, and the cursor lands after it.
        val replacement = "@$canonical "
        return TextFieldValue(
            text = value.text.replaceRange(query.start, query.end, replacement),
            selection = TextRange(query.start + replacement.length),
        )
    }

    /**
     * Every login in members must be non-null or the !! throws; members() guarantees this and
     * makes logins unique ignoring case.
     */
    fun transformation(
        members: List<ChatMember>,
        draft: TextFieldValue,
        mentionColor: Color = Color(0xFF2388E8),
    ) = VisualTransformation { original ->
        val names = members.associateBy { it.login!!.lowercase() }
        val output = AnnotatedString.Builder()
        // forward has one entry per original offset, 0 through length; reverse starts at 0 and
        // gains one entry per output character.
        val forward = IntArray(original.length + 1)
        val reverse = mutableListOf(0)
        var source = 0

        // Writes the replacement for the original range source..end, records mappings in both
        // directions, then moves source to end; plain gaps map one to one.
        fun append(end: Int, replacement: String, blue: Boolean) {
            val outStart = output.length
            val inLength = end - source
            if (blue) output.pushStyle(SpanStyle(color = mentionColor))
            output.append(replacement)
            if (blue) output.pop()
            for (i in 0..inLength) {
                // Offsets scale proportionally: "@ann" (4) shown as "@Anna Lee" (9) maps offset 2
                // to 2*9/4 = 4. inLength is never zero because only non-empty ranges are appended.
                var mapped = i * replacement.length / inLength
                // Keeps a mapped offset from falling between a surrogate pair.
                if (blue && mapped in 1 until replacement.length &&
                    replacement[mapped].isLowSurrogate() && replacement[mapped - 1].isHighSurrogate()
                ) mapped--
                forward[source + i] = outStart + mapped
            }
            // Example: "@ann" shown as "@Anna Lee" maps output offset 4 back to 4*4/9 = 1 within
            // the token.
            for (i in 1..replacement.length) reverse += source + i * inLength / replacement.length
            source = end
        }

        tokens.findAll(mentionText(original.text)).forEach { match ->
            val member = names[match.groupValues[1].lowercase()] ?: return@forEach
            val start = match.range.first
            val end = match.range.last + 1
            // A mention being edited stays as typed.
            val active = start + 1 <= draft.selection.start && draft.selection.start < end ||
                start + 1 <= draft.selection.end && draft.selection.end < end ||
                draft.composition?.let { it.min < end && it.max > start } == true
            if (!active) {
                if (source < start) append(start, original.text.substring(source, start), false)
                append(end, "@${member.name.ifBlank { member.login.orEmpty() }}", true)
            }
        }
        // If no mention was rendered, this copies the whole text with an identity mapping.
        if (source < original.length) append(original.length, original.text.substring(source), false)
        TransformedText(output.toAnnotatedString(), object : OffsetMapping {
            override fun originalToTransformed(offset: Int) = forward[offset.coerceIn(0, original.length)]
            override fun transformedToOriginal(offset: Int) = reverse[offset.coerceIn(0, reverse.lastIndex)]
        })
    }
}
