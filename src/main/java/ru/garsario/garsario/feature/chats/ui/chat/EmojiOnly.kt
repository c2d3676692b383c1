/*
 * Reports whether trimmed text holds only emoji by walking it one code point at a time. Characters
 * in the isEmoji ranges are counted, listed modifiers are passed over, and any other character
 * returns false at once.
 */
package ru.garsario.garsario.feature.chats.ui.chat

/// Проверка, что текст состоит только из emoji.
object EmojiOnly {
    fun test(text: String): Boolean {
        val t = text.trim()
        if (t.isEmpty()) return false
        var emoji = 0
        var i = 0
        while (i < t.length) {
            val cp = t.codePointAt(i)
            i += Character.charCount(cp)
            // Пробелы, соединители, селекторы вариантов, тона кожи и теги пропускаются, не считаясь emoji.
            if (Character.isWhitespace(cp)) continue
            if (cp == 0x200D || cp == 0xFE0F || cp == 0xFE0E || cp == 0x20E3) continue
            if (cp in 0x1F3FB..0x1F3FF) continue
            if (cp >= 0xE0020 && cp <= 0xE007F) continue
            if (isEmoji(cp)) { emoji++; continue }
            return false
        }
        // At least one counted emoji is required, so text made only of modifiers, such as a lone
        // joiner, returns false.
        return emoji > 0
    }

    private fun isEmoji(cp: Int): Boolean =
        cp in 0x1F000..0x1FAFF || cp in 0x2600..0x27BF || cp in 0x2300..0x23FF ||
            cp in 0x2B00..0x2BFF || cp in 0x2190..0x21FF ||
            cp == 0x00A9 || cp == 0x00AE || cp == 0x2122 || cp == 0x3030 || cp == 0x303D ||
            cp == 0x3297 || cp == 0x3299 || cp == 0x203C || cp == 0x2049
}
