package ru.garsario.garsario.core.util

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlin.math.abs
import kotlin.text.MatchResult
import kotlin.text.Regex

/**
 * Helpers reproducing the Dart platform semantics the ported modules were
 * written against.
 */
object DartCompat {
    /** `DateTime.tryParse`: a date with an optionally signed 4–6 digit year,
     *  optional time, optional fraction (`,` or `.`), optional UTC designator
     *  `Z` or a `±HH[:]MM` offset (which shifts the clock and marks the value
     *  UTC). Returns null when the string doesn't match or the value lies
     *  outside the supported range. */
    fun tryParseDateTime(s: String): DartDateTime? {
        val m = ISO.matchEntire(s) ?: return null
        val g = m.groups
        // The non-null assertions hold because the regex's first three groups are not optional.
        val year = g[1]!!.value.toInt()
        val month = g[2]!!.value.toInt()
        val day = g[3]!!.value.toInt()
        val hour = g[4]?.value?.toInt() ?: 0
        var minute = g[5]?.value?.toInt() ?: 0
        val second = g[6]?.value?.toInt() ?: 0
        // Microsecond-resolved fraction (digits beyond microseconds are dropped).
        val micros = parseMicros(g[7]?.value)
        val isUtc = g[8] != null
        if (isUtc) {
            val sign = g[9]?.value
            if (sign != null) {
                // Group 10 is always present when a sign matched. For +03:30 the offset is 210, so
                // 12:00 becomes minute -210, which the rollover below turns into 08:30 UTC.
                val offset = (if (sign == "-") -1 else 1) *
                    (g[10]!!.value.toInt() * 60 + (g[11]?.value?.toInt() ?: 0))
                minute -= offset
            }
        }
        // Out-of-range fields (month 13, day 32, a negative minute after the
        // offset shift, …) roll over through the calendar.
        val py = LocalDate.of(year, 1, 1).plusMonths((month - 1).toLong())
            .plusDays((day - 1).toLong())
            .atStartOfDay()
            .plusHours(hour.toLong())
            .plusMinutes(minute.toLong())
            .plusSeconds(second.toLong())
            .plusNanos(micros * 1_000L)
        val instant = py.toInstant(ZoneOffset.UTC)
        return epochMicrosOrNull(instant)?.let {
            // Local values get one extra day of slack because their fields are read as UTC here
            // before any zone applies. DartDateTime.toInstant later checks the exact range.
            if (it > MAX_EPOCH_MICROS + (if (isUtc) 0L else MICROS_PER_DAY) ||
                it < -(MAX_EPOCH_MICROS + (if (isUtc) 0L else MICROS_PER_DAY))
            ) {
                null // beyond the supported range → Dart tryParse returns null
            } else {
                DartDateTime(py, isUtc)
            }
        }
    }

    /** Reads the first six fraction digits as microseconds, padding with zeros. */
    private fun parseMicros(fraction: String?): Long {
        if (fraction == null) return 0L
        var result = 0L
        for (i in 0 until 6) {
            result *= 10
            // Digits past the sixth are never read. "1234567" gives 123456, and "5" gives 500000.
            if (i < fraction.length) result += (fraction[i] - '0').toLong()
        }
        return result
    }

    /** Whether [at] lies within Dart's DateTime range of ±8.64e18
     *  microseconds from the epoch. */
    fun inDartRange(at: Instant): Boolean {
        val micros = epochMicrosOrNull(at)
        // `< MAX + 1` makes the upper bound inclusive, matching the inclusive lower bound.
        return micros != null && micros >= -MAX_EPOCH_MICROS && micros < MAX_EPOCH_MICROS + 1
    }

    /** Epoch microseconds of [at], or null when
     *  `epochSecond*1_000_000+microsOfSecond` does not fit a Long. */
    private fun epochMicrosOrNull(at: Instant): Long? = try {
        // nano is never negative, so integer division floors toward the past. One nanosecond
        // before the epoch gives -1_000_000 + 999_999 = -1 microsecond.
        Math.addExact(Math.multiplyExact(at.epochSecond, 1_000_000L), (at.nano / 1_000).toLong())
    } catch (_: ArithmeticException) {
        null
    }

    /** Year zero-padded to four digits, with a leading `-` for negatives. */
    fun fourDigits(n: Int): String {
        val abs = abs(n)
        val sign = if (n < 0) "-" else ""
        return when { 
            abs >= 1000 -> "$n"
            abs >= 100 -> "${sign}0${abs}"
            abs >= 10 -> "${sign}00${abs}"
            else -> "${sign}000${abs}"
        }
    }

    /** Renders [at]'s UTC wall clock as Dart's `toIso8601String` does:
     *  4-digit zero-padded year within ±9999 (six-digit signed beyond),
     *  six-digit microseconds for a nonzero sub-millisecond part and three
     *  otherwise, a UTC designator. */
    fun toIso8601Utc(at: Instant): String {
        val t = LocalDateTime.ofInstant(at, ZoneOffset.UTC)
        val micros = t.nano / 1_000
        val y = t.year
        val yearPart = if (y in -9999..9999) fourDigits(y) else sixDigits(y)
        val sb = StringBuilder()
        sb.append(yearPart)
        sb.append('-').append(twoDigits(t.monthValue))
        sb.append('-').append(twoDigits(t.dayOfMonth))
        sb.append('T').append(twoDigits(t.hour))
        sb.append(':').append(twoDigits(t.minute))
        sb.append(':').append(twoDigits(t.second))
        sb.append('.').append(threeDigits(micros / 1_000))
        // The second group prints only for a sub-millisecond part. 1500 µs gives .001500, and 1000
        // µs gives .001.
        if (micros % 1_000 != 0) sb.append(threeDigits(micros % 1_000))
        sb.append('Z')
        return sb.toString()
    }

    /** Dart's `String.trim()`: strips the characters [isWhitespace] accepts
     *  from both ends. */
    fun trim(s: String): String {
        var a = 0
        var b = s.length
        while (a < b && isWhitespace(s[a])) a++
        while (b > a && isWhitespace(s[b - 1])) b--
        return s.substring(a, b)
    }

    fun isWhitespace(c: Char): Boolean = when (c) {
        // ASCII space and TAB–CR
        in '\u0009'..'\u000D', ' ' -> true
        // U+0085 (NEL), U+00A0 (NBSP)
        '\u0085', '\u00A0' -> true
        // BOM
        '\uFEFF' -> true
        // U+1680 (OGHAM SPACE MARK)
        '\u1680' -> true
        // U+2000–U+200A (EN/EM/THIN SPACES etc.)
        in '\u2000'..'\u200A' -> true
        // U+2028, U+2029 (LINE/PARAGRAPH SEPARATOR), U+202F (NNBSP), U+205F (MMSP), U+3000 (IDEOGRAPHIC)
        '\u2028', '\u2029', '\u202F', '\u205F', '\u3000' -> true
        else -> false
    }

    /** `num.toStringAsFixed(n)`: rounds the double's exact binary value
     *  (`BigDecimal(x)`) half-up to [fractionDigits] places, so a true tie
     *  stays a tie. Throws for [fractionDigits] outside 0..20. Non-finite
     *  values render as "NaN", "Infinity" or "-Infinity". */
    fun toStringAsFixed(x: Double, fractionDigits: Int): String {
        require(fractionDigits in 0..20) { "fractionDigits вне 0..20: $fractionDigits" }
        if (x.isNaN()) return "NaN"
        if (x.isInfinite()) return if (x > 0) "Infinity" else "-Infinity"
        // The exact binary value decides ties. 0.125 at two places gives 0.13, but 2.675 gives
        // 2.67 because its stored value lies just below 2.675.
        return BigDecimal(x).setScale(fractionDigits, RoundingMode.HALF_UP).toPlainString()
    }

    /** `double.round()`: to a Long, ties away from zero (-0.5 → -1).
     *  NaN and infinities yield 0. */
    fun round(x: Double): Long {
        if (x.isNaN() || x.isInfinite()) return 0L
        val r = BigDecimal(x).setScale(0, RoundingMode.HALF_UP)
        // Saturate values outside the Long range instead of throwing.
        return when {
            r > BigDecimal.valueOf(Long.MAX_VALUE) -> Long.MAX_VALUE
            r < BigDecimal.valueOf(Long.MIN_VALUE) -> Long.MIN_VALUE
            else -> r.toLong()
        }
    }

    private const val MAX_EPOCH_MICROS = 8_640_000_000_000_000_000L
    private const val MICROS_PER_DAY = 86_400_000_000L

    // Date with an optionally signed 4–6 digit year, optional `[ T]` time with
    // fraction, optional `Z` or `±HH[:]MM` offset.
    private val ISO = Regex(
        "([+-]?\\d{4,6})-?(\\d\\d)-?(\\d\\d)" +
            "(?:[ T](\\d\\d)(?::?(\\d\\d)(?::?(\\d\\d)(?:[.,](\\d+))?)?)?" +
            "( ?[zZ]| ?([-+])(\\d\\d)(?::?(\\d\\d))?)?)?",
    )
    private fun sixDigits(n: Int): String {
        val a = abs(n)
        val sign = if (n < 0) "-" else "+"
        // The sign is always printed beyond ±9999: 12345 gives +012345, and -275760 gives -275760.
        return if (a >= 100_000) "$sign$a" else "${sign}0$a"
    }

    fun twoDigits(n: Long): String = n.toString().padStart(2, '0')

    fun twoDigits(n: Int): String = twoDigits(n.toLong())

    fun threeDigits(n: Int): String = n.toString().padStart(3, '0')

}
