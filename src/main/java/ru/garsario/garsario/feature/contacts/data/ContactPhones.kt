package ru.garsario.garsario.feature.contacts.data

import ru.garsario.garsario.core.util.DartCompat

/**
 * Готовит номера из телефонной книги перед сопоставлением: убирает
 * разделители, приводит `8…` к `+7…`, убирает повторы и делит на пачки.
 */
object ContactPhones {

    /** Наибольшее число номеров в одном запросе. */
    const val SERVER_LIMIT = 2000

    private const val DASHES = "\u2010\u2011\u2012\u2013\u2014\u2015\u2212"

    /**
     * Нормализованный номер без разделителей; ведущая `8` заменяется на `+7`.
     * Пусто — `null`.
     */
    fun normalize(raw: String): String? {
        val trimmed = DartCompat.trim(raw)
        if (trimmed.isEmpty()) return null
        // Input made only of separators ends up empty here.
        val stripped = trimmed.filterNot { isFormatting(it) }
        if (stripped.isEmpty()) return null

        // The check works on the trimmed input because '8' is never a separator, so stripped also
        // starts with it: "8 (916) 123-45-67" becomes "+79161234567".
        return if (trimmed.startsWith('8')) "+7" + stripped.substring(1) else stripped
    }

    /** Нормализованные номера без повторов, в исходном порядке. */
    fun prepare(raw: Iterable<String>): List<String> {
        // Duplicates are found after normalization, so "8 916…" and "+7 916…" merge; the first
        // occurrence keeps its place.
        val seen = linkedSetOf<String>()
        for (r in raw) normalize(r)?.let(seen::add)
        return seen.toList()
    }

    /** Разбивает уже подготовленный список на пачки по [size]. */
    fun chunks(phones: List<String>, size: Int = SERVER_LIMIT): List<List<String>> =
        if (phones.isEmpty()) emptyList() else phones.chunked(size)

    /** Пробелы, дефисы, тире, скобки и точки внутри номера. */
    private fun isFormatting(c: Char): Boolean =
        c.isWhitespace() || c == '-' || c == '(' || c == ')' || c == '.' || c in DASHES
}
