/*
 * decode() works in stages. It decodes UTF-8 with errors reported, then runs the Syntax pass,
 * which enforces limits and unique keys on the raw text. Next come a kotlinx.serialization parse
 * and field-by-field checks through small helpers that throw on any violation. Last, normalize()
 * reorders keys and rewrites numbers. The one catch in decode() maps every helper failure to the
 * same error, so callers learn only that the payload was refused. lexeme() and NumberLexeme read a
 * number's literal text wherever a Double would hide rounding.
 */
package ru.garsario.garsario.feature.chats.data.ordered

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Strict validator for one message payload. Every object must carry exactly the expected keys,
 * each key once; any violation fails with "ordered_item_unsupported". The result is a normalized
 * copy with JS-style key order.
 */
object OrderedMessage {
    /**
     * The exact top-level key set. obj() requires these keys and no others, in any order.
     */
    private val fields = "id chatId senderId sender type text clientId createdAt editedAt attachments reactions forwardedFrom replyTo pinnedAt pinnedById pinnedUntil".split(' ')
    /**
     * 1 MiB. It bounds both the input bytes and the normalized output.
     */
    private const val MAX_BYTES = 1 shl 20
    /**
     * 2^53 - 1, the largest integer a double holds exactly. It is the ceiling for integer() and
     * for normalized whole numbers.
     */
    private const val MAX_SAFE_INTEGER = 9.007199254740991E15
    /**
     * Exactly millisecond precision with a literal Z; other offsets and precisions fail.
     */
    private val utc = Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}Z")
    /**
     * With yyyy, STRICT resolving would also demand an era field, so uuuu is used.
     */
    private val dateFormat = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).withResolverStyle(ResolverStyle.STRICT)

    /**
     * All failures end with this one message, because decode() catches every other exception and
     * calls this.
     */
    private fun bad(): Nothing = throw IllegalArgumentException("ordered_item_unsupported")

    fun decode(raw: ByteArray): JsonObject {
        try {
            require(raw.isNotEmpty() && raw.size <= MAX_BYTES)
            // REPORT makes malformed UTF-8 fail instead of being replaced.
            val decoder = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
            // The copy keeps the decoded buffer from sharing the caller's array.
            val source = decoder.decode(ByteBuffer.wrap(raw.copyOf())).toString()
            // Runs before parsing, so size, depth and key limits hold before the full tree is
            // built.
            Syntax(source).validate()
            // Fails unless the root is an object with exactly the keys in fields.
            val o = obj(Json.parseToJsonElement(source), fields)
            listOf("id", "chatId", "senderId").forEach { validateId(o.getValue(it)) }
            date(o.getValue("createdAt"))
            // editedAt, text, clientId and forwardedFrom may be JSON null. Any other value must
            // pass its check.
            optional(o.getValue("editedAt")) { date(it) }
            optional(o.getValue("text")) { text(it, 65_535) }
            optional(o.getValue("clientId")) { text(it, 256, 64) }
            optional(o.getValue("forwardedFrom")) { text(it, 480, 120) }
            val sender = obj(o.getValue("sender"), "id firstName lastName avatarUrl isAdmin".split(' '))
            // The embedded sender must have the same id as senderId.
            validateId(sender.getValue("id")); require(sender.getValue("id") == o.getValue("senderId")); bool(sender.getValue("isAdmin"))
            // firstName cannot be null because string() rejects JsonNull. lastName may be null.
            text(sender.getValue("firstName"), 320, 80); optional(sender.getValue("lastName")) { text(it, 320, 80) }
            optional(sender.getValue("avatarUrl")) { uri(it) }
            // type must be one of four strings, and only "call" changes the shape of attachments.
            val type = string(o.getValue("type")); require(type in setOf("text", "media", "system", "call"))
            if (type == "call") {
                // Call messages carry an object holding only "call" in place of the attachment
                // array.
                val call = obj(obj(o.getValue("attachments"), listOf("call")).getValue("call"), listOf("status", "durationSec", "video"))
                // A call object has exactly status, durationSec and video. durationSec must be a
                // whole number from 0 to 2^53 - 1.
                require(string(call.getValue("status")) in setOf("answered", "missed"))
                integer(call.getValue("durationSec")); bool(call.getValue("video"))
            } else array(o.getValue("attachments"), 100).forEach { attachment(it) }
            // reactions must be an object, never null or an array.
            val reactions = o.getValue("reactions") as? JsonObject ?: bad()
            require(reactions.size <= 100); var previous: String? = null
            jsKeys(reactions).forEach { key ->
                text(JsonPrimitive(key), 256); require(key.isNotEmpty())
                require(key !in setOf("__proto__", "prototype", "constructor", "toJSON"))
                // Characters below space and DEL are refused.
                require(key.all { it >= 0x20.toChar() && it != '\u007F' })
                // Reaction keys, taken in that JS order, must strictly ascend by UTF-8 bytes. This
                // also forbids duplicate keys.
                require(previous == null || binaryCompare(previous, key) < 0); previous = key
                // Each value is an array of up to 10,000 ids in strictly ascending byte order.
                ids(reactions.getValue(key))
            }
            optional(o.getValue("replyTo")) { r ->
                val reply = obj(r, "id text senderId deletedAt sender".split(' '))
                validateId(reply.getValue("id")); validateId(reply.getValue("senderId"))
                optional(reply.getValue("text")) { text(it, 65_535) }
                optional(reply.getValue("deletedAt")) { date(it) }
                // The reply's sender is an object holding only firstName, which must be a non-null
                // name.
                text(obj(reply.getValue("sender"), listOf("firstName")).getValue("firstName"), 320, 80)
                // A deleted reply must have null text: either deletedAt or text is null.
                require(reply.getValue("deletedAt") == JsonNull || reply.getValue("text") == JsonNull)
            }
            // Each pin field is optional and checked independently; none requires another.
            optional(o.getValue("pinnedAt")) { date(it) }; optional(o.getValue("pinnedUntil")) { date(it) }; optional(o.getValue("pinnedById")) { validateId(it) }
            // The size is checked again because normalization can lengthen numbers. For example,
            // 1e15 expands to sixteen digits.
            return (normalize(o) as JsonObject).also { require(it.toString().toByteArray(Charsets.UTF_8).size <= MAX_BYTES) }
        } catch (e: Exception) { bad() }
    }

    private fun obj(value: JsonElement, keys: List<String>): JsonObject {
        // Size and key set must both match, so extra or missing keys fail. A null or any
        // non-object in place of the object fails too.
        val o = value as? JsonObject ?: bad(); require(o.size == keys.size && o.keys == keys.toSet()); return o
    }
    /**
     * Only a quoted JSON string passes; JsonNull, numbers and booleans fail.
     */
    private fun string(value: JsonElement): String = (value as? JsonPrimitive)?.takeIf { it != JsonNull && it.isString }?.content ?: bad()
    private fun text(value: JsonElement, bytes: Int, scalars: Int? = null): String {
        // The char count is a cheap early bound. The UTF-8 byte limit is the real one, and the
        // optional scalar limit counts code points.
        val s = string(value); require(s.length <= bytes && s.toByteArray(Charsets.UTF_8).size <= bytes)
        var i = 0; var cp = 0
        // Lone surrogates fail, and a valid pair counts as one scalar.
        while (i < s.length) { val c = s[i]; if (Character.isHighSurrogate(c)) { require(i + 1 < s.length && Character.isLowSurrogate(s[i + 1])); i++ } else require(!Character.isLowSurrogate(c)); cp++; i++ }
        scalars?.let { require(cp <= it) }; return s
    }
    /**
     * 191 scalars of up to 4 bytes each gives at most 764 bytes.
     */
    private fun validateId(value: JsonElement) { text(value, 764, 191).also { require(it.isNotEmpty() && !it.contains('\u0000')) } }
    /**
     * The strict resolver with "uuuu" rejects impossible dates such as 02-30, and year 0000 is
     * excluded outright.
     */
    private fun date(value: JsonElement) { val s = string(value); require(utc.matches(s) && !s.startsWith("0000-")); LocalDateTime.parse(s, dateFormat) }
    /**
     * A quoted "true" fails, and so does any non-boolean literal, for which booleanOrNull is null.
     */
    private fun bool(value: JsonElement) { (value as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull ?: bad() }
    private fun number(value: JsonElement): Double {
        val p = value as? JsonPrimitive ?: bad(); require(!p.isString)
        // The magnitude bound rejects overflow to infinity, as with 1e400. The lexeme test rejects
        // any negative value, including -1e-400, which rounds to -0.0. A literal -0 is still
        // allowed.
        return (p.doubleOrNull ?: bad()).also { require(abs(it) <= Double.MAX_VALUE && !lexeme(p).negativeNonzero) }
    }
    /**
     * Reads sign, digits and exponent from the literal text, so decisions about size and wholeness
     * do not depend on double rounding.
     */
    private fun lexeme(value: JsonPrimitive): NumberLexeme {
        val match = numberGrammar.matchEntire(value.content) ?: bad()
        val fraction = match.groupValues[3]
        // Leading zeros are dropped, so "0.00" leaves empty digits, which means zero.
        val digits = (match.groupValues[2] + fraction).trimStart('0')
        val exponentText = match.groupValues[4]
        // Exponents out of Long range are clamped; they only need to stay far from any real scale.
        val exponent = if (exponentText.isEmpty()) 0L else (exponentText.toLongOrNull() ?: if (exponentText.startsWith('-')) -2_097_152L else 2_097_152L).coerceIn(-2_097_152L, 2_097_152L)
        // Scale is the exponent minus the fraction length. For "1.50e2", digits are "150" and the
        // scale is 2 - 2 = 0, which gives 150.
        return NumberLexeme(digits, exponent - fraction.length, match.groupValues[1] == "-" && digits.isNotEmpty())
    }
    /**
     * The double checks reject negatives, fractions and values above max. The lexeme check catches
     * fractions that a double rounds away: 1.0000000000000001 parses to 1.0, but its scale of -16
     * has no trailing zeros to cover it, so it is not integral.
     */
    private fun integer(value: JsonElement, max: Double = MAX_SAFE_INTEGER) { val n = number(value); require(n >= 0 && n <= max && n % 1.0 == 0.0 && lexeme(value as JsonPrimitive).integral()) }
    private fun uri(value: JsonElement) { require(OrderedMediaUri.validate(string(value)) != null) }
    /**
     * Only JSON null skips the check. A key cannot be absent here, because obj() already required
     * every key.
     */
    private fun optional(value: JsonElement, validate: (JsonElement) -> Unit) { if (value != JsonNull) validate(value) }
    private fun array(value: JsonElement, limit: Int): JsonArray = (value as? JsonArray ?: bad()).also { require(it.size <= limit) }
    /**
     * Strictly ascending by UTF-8 bytes, so duplicates fail and an empty array passes.
     */
    private fun ids(value: JsonElement) { var previous: String? = null; array(value, 10_000).forEach { validateId(it); val s = string(it); require(previous == null || binaryCompare(previous, s) < 0); previous = s } }
    /**
     * Bytes are compared unsigned, so the result follows code point order rather than UTF-16
     * order. A supplementary character therefore sorts after U+FFFF.
     */
    private fun binaryCompare(a: String, b: String): Int { val l = a.toByteArray(Charsets.UTF_8); val r = b.toByteArray(Charsets.UTF_8); val n = minOf(l.size, r.size); for (i in 0 until n) { val d = (l[i].toInt() and 0xff) - (r[i].toInt() and 0xff); if (d != 0) return d }; return l.size.compareTo(r.size) }
    /**
     * Leading zeros disqualify a key, so "01" is a plain key. The largest index is 4294967294,
     * which is 2^32 - 2.
     */
    private fun arrayIndex(key: String): Long? { if (key.isEmpty() || key.length > 10 || !key.all { it in '0'..'9' } || (key.length > 1 && key[0] == '0')) return null; val v = key.toLong(); return v.takeIf { it <= 4_294_967_294L } }
    /**
     * Keys that are canonical array indices come first in ascending numeric order, and all other
     * keys follow in insertion order. For example, {"b","10","2"} becomes "2","10","b".
     */
    private fun jsKeys(value: JsonObject): List<String> { val parts = value.keys.partition { arrayIndex(it) != null }; return parts.first.sortedBy { arrayIndex(it)!! } + parts.second }
    /**
     * Rebuilds the tree with keys in jsKeys order and leaves strings, booleans and null as they
     * are. A whole number becomes a Long within 0..2^53-1, so 1.50e1 becomes 15 and a literal -0
     * becomes 0. Fractional numbers stay doubles.
     */
    private fun normalize(value: JsonElement): JsonElement = when (value) {
        is JsonObject -> JsonObject(jsKeys(value).associateWith { normalize(value.getValue(it)) })
        is JsonArray -> JsonArray(value.map(::normalize))
        is JsonPrimitive -> if (value == JsonNull || value.isString || value.booleanOrNull != null) value else number(value).let { n -> if (n % 1.0 == 0.0) { require(n >= 0 && n <= MAX_SAFE_INTEGER); JsonPrimitive(n.toLong()) } else JsonPrimitive(n) }
    }
    private fun attachment(value: JsonElement) {
        // All eleven keys must be present, with null where a field is unused.
        val a = obj(value, "kind url name size mime durationMs waveform listenedBy width height thumbUrl".split(' '))
        require(string(a.getValue("kind")) in setOf("image", "video", "audio", "file")); uri(a.getValue("url"))
        optional(a.getValue("thumbUrl")) { uri(it) }; optional(a.getValue("name")) { text(it, 1024, 255) }; optional(a.getValue("mime")) { text(it, 255, 255) }
        // listenedBy is required as an id array, which may be empty.
        optional(a.getValue("size")) { integer(it) }; optional(a.getValue("durationMs")) { integer(it) }; ids(a.getValue("listenedBy"))
        // Width and height must be whole numbers from 1 to 20,000.
        for (key in listOf("width", "height")) optional(a.getValue(key)) { integer(it, 20_000.0); require(number(it) != 0.0) }
        // Each sample must be a number in 0..1. aboveOne() also rejects text just above 1 that a
        // double rounds down to 1.0.
        optional(a.getValue("waveform")) { array(it, 1_024).forEach { sample -> val n = number(sample); require(n in 0.0..1.0 && !lexeme(sample as JsonPrimitive).aboveOne()) } }
    }

    /**
     * The decimal form of a literal: significant digits without leading zeros, the power of ten
     * applied to them, and whether it is negative and not zero.
     */
    private data class NumberLexeme(val digits: String, val scale: Long, val negativeNonzero: Boolean) {
        /**
         * Whole-number status is decided from the digits, because a double can round. "1.50e1" has
         * one trailing zero covering a scale of -1, so it is integral. "1.5" is not integral.
         */
        fun integral(): Boolean = digits.isEmpty() || scale >= 0 || -scale <= digits.length - digits.trimEnd('0').length
        fun aboveOne(): Boolean {
            if (digits.isEmpty()) return false
            // This is the decimal position of the leading digit, and the value is at least 1 only
            // when it is at least 1. "1.0000000000000000001" parses to 1.0 but still counts as
            // above one.
            val base10k = digits.length + scale
            // "0.5" has digits "5" and scale -1, so its position is 0 and it is not above one. "2"
            // has position 1 and a leading digit other than 1, so it is.
            return when { base10k > 1 -> true; base10k < 1 -> false; digits[0] != '1' -> true; else -> digits.drop(1).any { it != '0' } }
        }
    }

    /**
     * Applied only to number text that Syntax already accepted. The groups are sign, integer part,
     * fraction and exponent.
     */
    private val numberGrammar = Regex("(-?)([0-9]+)(?:\\.([0-9]+))?(?:[eE]([+-]?[0-9]+))?")
    private class Syntax(private val s: String) {
        // i is the read position, and budget is the count of values left for the whole document.
        var i = 0; var budget = 100_000
        // This pre-pass runs before the real parse. It rejects duplicate keys, nesting deeper than
        // 32, more than 100,000 values in total, arrays over 10,000 items, and any bytes after the
        // root value.
        fun validate() { value(0); space(); require(i == s.length) }
        private fun space() { while (i < s.length && s[i] in " \t\r\n") i++ }
        private fun take(c: Char): Boolean = if (i < s.length && s[i] == c) { i++; true } else false
        private fun value(depth: Int) {
            budget--; require(budget >= 0 && depth <= 32); space()
            // A bare token ends at whitespace, ',', ']' or '}'. It must be true, false, null or a
            // JSON number, so "01", "1." and "+1" fail.
            when {
                take('{') -> {
                    // Keys must be unique within each object, not across the document.
                    val seen = HashSet<String>(); space()
                    if (!take('}')) {
                        // Each key is decoded through the JSON parser before the duplicate check,
                        // so an escaped spelling of a key and its plain spelling count as the same
                        // key.
                        do { space(); val key = (Json.parseToJsonElement(quoted()) as? JsonPrimitive ?: bad()).content; require(seen.add(key)); space(); require(take(':')); value(depth + 1); space() } while (take(','))
                        require(take('}'))
                    }
                }
                take('[') -> {
                    var count = 0; space()
                    if (!take(']')) {
                        do { require(++count <= 10_000); value(depth + 1); space() } while (take(','))
                        require(take(']'))
                    }
                }
                i < s.length && s[i] == '"' -> quoted()
                else -> { val start = i; while (i < s.length && s[i] !in " \t\r\n,]}") i++; val token = s.substring(start, i); require(token in setOf("true", "false", "null") || Regex("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?").matches(token)) }
            }
        }
        private fun quoted(): String {
            val start = i; require(take('"')); while (i < s.length) { val c = s[i++]; if (c == '"') return s.substring(start, i); require(c >= 0x20.toChar()); if (c == '\\') { require(i < s.length); when (s[i++]) { '"', '\\', '/', 'b', 'f', 'n', 'r', 't' -> Unit; 'u' -> repeat(4) { require(i < s.length && s[i++] in "0123456789abcdefABCDEF") }; else -> bad() } } }; bad()
        }
    }
}
