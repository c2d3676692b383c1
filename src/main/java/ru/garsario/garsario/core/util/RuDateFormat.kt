package ru.garsario.garsario.core.util

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.math.abs

/**
 * Форматирование дат на русском по паттерну в стиле ICU (например, `dd MMMM yyyy`
 * даёт «09 июля 2026»). Названия месяцев и дней недели берутся из [RuDateSymbols].
 */
class RuDateFormat(
    /** Паттерн, напр. "dd MMMM yyyy". */
    val pattern: String,
) {
    /**
     * Parsing runs once in the constructor, so a bad pattern throws here.
     */
    private val parts: List<Part> = parse(pattern)

    /** Форматирование наивного wall-clock значения. */
    fun format(t: LocalDateTime): String = buildString {
        for (p in parts) append(p.render(t))
    }

    /**
     * Start of day, so H, m and s render as zeros.
     */
    fun format(d: LocalDate): String = format(d.atStartOfDay())

    /** Инстант форматируется в данную зону (по умолчанию — системная). */
    fun format(at: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        format(LocalDateTime.ofInstant(at, zone))

    override fun toString(): String = "RuDateFormat($pattern)"

    private sealed interface Part {
        fun render(t: LocalDateTime): String
    }

    private class Literal(val text: String) : Part {
        override fun render(t: LocalDateTime): String = text
    }

    private class Field(val letter: Char, val width: Int) : Part {
        override fun render(t: LocalDateTime): String = when (letter) {
            'E' -> {
                val names = when {
                    width <= 3 -> RuDateSymbols.SHORT_WEEKDAYS
                    width == 4 -> RuDateSymbols.WEEKDAYS
                    else -> RuDateSymbols.NARROW_WEEKDAYS
                }
                // воскресенье (7) попадает в индекс 0
                names[t.dayOfWeek.value % 7]
            }
            'H' -> pad(t.hour)
            'L' -> month(t.monthValue, RuDateSymbols.STANDALONE_MONTHS, RuDateSymbols.STANDALONE_SHORT_MONTHS)
            'M' -> month(t.monthValue, RuDateSymbols.MONTHS, RuDateSymbols.SHORT_MONTHS)
            'd' -> pad(t.dayOfMonth)
            'm' -> pad(t.minute)
            's' -> pad(t.second)
            'y' -> {
                val year = abs(t.year)
                // A two-digit year keeps the last two digits, so 2026 gives "26". Other widths
                // pad, so "yyyy" gives "2026".
                if (width == 2) pad(year % 100, 2) else pad(year)
            }
            else -> error("поле $letter не поддержано")
        }

        /** Ширина 3 — краткое название, 4 — полное, 5 — узкое, иначе номер месяца. */
        private fun month(m: Int, full: List<String>, abbreviated: List<String>): String = when (width) {
            // Month values are 1..12 and the lists are indexed from 0.
            3 -> abbreviated[m - 1]
            4 -> full[m - 1]
            5 -> RuDateSymbols.NARROW_MONTHS[m - 1]
            else -> pad(m)
        }

        /**
         * padStart never cuts, so a width below the value's length prints the value whole.
         */
        private fun pad(value: Int, w: Int = width): String = value.toString().padStart(w, '0')
    }

    private companion object {
        /** Все символы, считающиеся полями паттерна. */
        private const val PATTERN_CHARS = "GyMkSEahKHcLQdDmsvzZ"

        /** Поля, умеющие форматироваться; остальные из [PATTERN_CHARS] отвергаются при разборе. */
        private const val SUPPORTED = "dMLyEHms"

        /**
         * Anchored at the start: an opening quote, then any non-quotes or doubled quotes, then the
         * closing quote.
         */
        val QUOTED = Regex("^'(?:[^']|'')*'")

        /**
         * Парсит паттерн в список частей. Литералы пишутся как `'...'`: `''` — литеральный `'`
         * (и внутри кавычек, и вне их). Незакрытая кавычка и неподдержанные поля — ошибка.
         */
        fun parse(p: String): List<Part> {
            val out = mutableListOf<Part>()
            var i = 0
            while (i < p.length) {
                val c = p[i]
                if (c == '\'') {
                    val q = QUOTED.find(p.substring(i))?.value
                        ?: throw IllegalArgumentException("Незакрытая кавычка в шаблоне «$p»")
                    // A bare "''" is an escaped quote, not an empty quoted literal. Inside quotes,
                    // doubled quotes collapse, so "'o''clock'" gives "o'clock".
                    val text = if (q == "''") "'" else q.substring(1, q.length - 1).replace("''", "'")
                    out.add(Literal(text))
                    i += q.length
                } else if (c in PATTERN_CHARS) {
                    var j = i
                    // A run of the same letter is one field whose length is the width, so "MMMM"
                    // has width 4.
                    while (j < p.length && p[j] == c) j++
                    val width = j - i
                    require(c in SUPPORTED) {
                        "Поле «$c» в шаблоне «$p» не поддержано"
                    }
                    require(!(c == 'E' && width >= 6)) { "Поле «EEEEEE» не поддержано (в intl тоже)" }
                    out.add(Field(c, width))
                    i = j
                } else {
                    // обычный литеральный текст до следующего символа поля или кавычки
                    var j = i
                    // Letters not in PATTERN_CHARS, such as 'x', stay literal text.
                    while (j < p.length && p[j] != '\'' && p[j] !in PATTERN_CHARS) j++
                    out.add(Literal(p.substring(i, j)))
                    i = j
                }
            }
            return out
        }
    }
}
