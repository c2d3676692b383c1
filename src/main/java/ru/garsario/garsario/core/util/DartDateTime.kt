package ru.garsario.garsario.core.util

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * A parsed `DateTime.tryParse` result: the exact calendar fields plus whether
 * the string carried an explicit `Z`/offset.
 */
class DartDateTime(
    /** Calendar fields in the parsed frame: the literal UTC fields when
     *  [isUtc], else the literal local fields. */
    val fields: LocalDateTime,
    val isUtc: Boolean,
) {
    /** The value as an instant, or null when it falls outside Dart's
     *  supported DateTime range (±275760-09-13). [zone] resolves local
     *  (non-UTC) fields. */
    fun toInstant(zone: ZoneId): Instant? {
        // For local fields, atZone moves a time in a gap forward by the gap's length and picks the
        // earlier offset in an overlap.
        val instant = if (isUtc) fields.toInstant(ZoneOffset.UTC) else fields.atZone(zone).toInstant()
        return instant.takeIf(DartCompat::inDartRange)
    }
}
