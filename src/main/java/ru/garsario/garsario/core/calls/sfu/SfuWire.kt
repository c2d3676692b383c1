/*
 * Converts between SFU JSON messages and typed values. Incoming text or elements first pass
 * through parse, a character scan that caps size, nesting and key count and rejects duplicate keys
 * before the strict parser runs. topologyBody and eventBody then check the exact key set, the
 * scope and each field through small typed readers, and every failure is a SfuWireException.
 * request builds outgoing command objects and re-runs the decoder's sdp and candidate readers on
 * those parts. Its output therefore meets the same rules the decoder applies.
 */
package ru.garsario.garsario.core.calls.sfu

import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.calls.engine.RtcCandidate

/**
 * Decoding is strict throughout: any missing, extra or mistyped field raises SfuWireException,
 * and nothing is coerced.
 */
object SfuWire {
    /**
     * Used for the final tree parse and for decoding quoted key text. With isLenient off, unquoted
     * keys or values make parseToJsonElement throw, which parse reports as SfuWireException.
     */
    private val json = Json { isLenient = false; ignoreUnknownKeys = false; coerceInputValues = false }
    /**
     * Scope fields that every event must carry. eventBody adds "event" to these to form its
     * required key set.
     */
    private val base = setOf("v", "room", "callId", "clientJoinAttemptId", "generation")
    /**
     * 1 MiB (1_048_576 bytes), measured as UTF-8, caps both incoming text and outgoing requests.
     */
    private const val MAX = 1_048_576

    /**
     * key is true while the next string in an object frame is a member name rather than a value.
     */
    private data class Frame(val type: Char, var key: Boolean = true, val keys: MutableSet<String> = mutableSetOf())

    /**
     * Every check in this object funnels through here. It throws SfuWireException without the true
     * flag that scope mismatches use, so onWire treats it as a format error.
     */
    private fun need(ok: Boolean) {
        if (!ok) throw SfuWireException()
    }

    /**
     * Example with required {a,b} and optional {c}: {a,b} and {a,b,c} pass, {a} fails because b is
     * missing, and {a,b,d} fails because of the extra d.
     */
    private fun keys(obj: JsonObject, required: Set<String>, optional: Set<String> = emptySet()) {
        // Every required key must be present, and any other key must be listed as optional.
        need(obj.keys.containsAll(required) && obj.keys.all { it in required || it in optional })
    }

    /**
     * A null receiver (a missing key) and any non-object element both throw, so callers can chain
     * obj["x"].obj() without null checks.
     */
    private fun JsonElement?.obj(): JsonObject = this as? JsonObject ?: throw SfuWireException()

    /**
     * Requires a quoted JSON string. A missing key, a number, true or null all fail, because
     * JsonNull is a JsonPrimitive whose isString is false.
     */
    private fun JsonElement?.string(): String {
        val value = this as? JsonPrimitive ?: throw SfuWireException()
        need(value.isString)
        return value.content
    }

    /**
     * Example: 42 passes, and -0 matches the pattern and yields 0. 9223372036854775808 also
     * matches the pattern, but longOrNull returns null for it, so it fails.
     */
    private fun JsonElement?.number(): Long {
        val value = this as? JsonPrimitive ?: throw SfuWireException()
        // Accepts only plain integer literals, so "1e3", "1.0", "01", "+1" and quoted numbers
        // fail; longOrNull then rejects values outside Long.
        need(!value.isString && Regex("-?(0|[1-9][0-9]*)").matches(value.content))
        return value.longOrNull ?: throw SfuWireException()
    }

    /**
     * The upper bound is 2^53, so every accepted value round-trips exactly through a double.
     */
    private fun JsonElement?.positive(): Long = number().also { need(it in 1 until 9_007_199_254_740_992L) }

    private fun JsonElement?.bool(): Boolean {
        val value = this as? JsonPrimitive ?: throw SfuWireException()
        // Only bare JSON true/false is accepted; the string "true" fails.
        need(!value.isString && value.content in setOf("true", "false"))
        // At this point content is exactly "true" or "false", so a comparison gives the value.
        return value.content == "true"
    }

    /**
     * A string accepted by sfuId. It is used for room, callId and user ids.
     */
    private fun JsonElement?.id(): String = string().also { need(sfuId(it)) }

    /**
     * A string accepted by sfuUuid. It is used for clientJoinAttemptId, generation and requestId.
     */
    private fun JsonElement?.uuid(): String = string().also { need(sfuUuid(it)) }

    /**
     * The element count is capped before any element is read. Each caller gives its own limit, 128
     * streams or 64 speakers.
     */
    private fun JsonElement?.array(limit: Int): JsonArray {
        val value = this as? JsonArray ?: throw SfuWireException()
        need(value.size <= limit)
        return value
    }

    /**
     * Only lowercase names are accepted, matching the spelling that request writes with
     * name.lowercase(); "Camera" fails.
     */
    private fun JsonElement?.source(): SfuSource = when (string()) {
        "camera" -> SfuSource.Camera
        "screen" -> SfuSource.Screen
        "audio" -> SfuSource.Audio
        else -> throw SfuWireException()
    }

    /**
     * Reads the transport field; only "publisher" and "subscriber", in lowercase, are accepted.
     */
    private fun JsonElement?.role(): SfuRole = when (string()) {
        "publisher" -> SfuRole.Publisher
        "subscriber" -> SfuRole.Subscriber
        else -> throw SfuWireException()
    }

    /**
     * 1 to 32 characters drawn from letters, digits, underscore and hyphen. "0" passes, while ""
     * and "a.b" fail.
     */
    private fun JsonElement?.mid(): String = string().also { need(Regex("[A-Za-z0-9_-]{1,32}").matches(it)) }

    /**
     * Expects an object with exactly the keys type and sdp, and its type must equal the caller's.
     * An answer placed where an offer is expected therefore fails.
     */
    private fun JsonElement?.sdp(type: String): String {
        val obj = obj(); keys(obj, setOf("type", "sdp")); need(obj["type"].string() == type)
        val value = obj["sdp"].string()
        // The SDP must start with "v=0", contain no NUL, and stay within 512 KiB as UTF-8.
        need(value.startsWith("v=0") && '\u0000' !in value && value.toByteArray(Charsets.UTF_8).size <= 512 * 1024)
        return value
    }

    private fun JsonElement?.candidate(): RtcCandidate {
        // sdpMid and sdpMLineIndex must be present even when null, because all three keys are
        // required.
        val obj = obj(); keys(obj, setOf("candidate", "sdpMid", "sdpMLineIndex"))
        val candidate = obj["candidate"].string()
        // Bytes are counted, not characters. A line of 3000 three-byte characters is 9000 bytes
        // and fails, even though its length is 3000.
        need(candidate.isNotEmpty() && candidate.toByteArray(Charsets.UTF_8).size <= 8192 && candidate.none { it in "\u0000\r\n" })
        // A JSON null stays null. A missing key was already rejected by keys, and any other value
        // must pass mid().
        val mid = if (obj["sdpMid"] == JsonNull) null else obj["sdpMid"].mid()
        // A non-null index must be an integer in 0..128, so 129 fails and the later toInt cannot
        // overflow.
        val index = if (obj["sdpMLineIndex"] == JsonNull) null else obj["sdpMLineIndex"].number().also {
            need(it in 0..128)
        }.toInt()
        return RtcCandidate(candidate, mid, index)
    }

    private fun JsonObject.scope(): SfuScope {
        // v must be the bare number 1. "1" fails in number(), and 1.0 fails its pattern.
        need(this["v"].number() == 1L)
        return SfuScope(this["room"].id(), this["callId"].id(), this["clientJoinAttemptId"].uuid(), this["generation"].uuid())
    }

    // Scans the raw text first to bound nesting depth and key count and to reject duplicate keys.
    private fun parse(raw: String): JsonObject {
        // Size is checked in UTF-8 bytes before any scanning. 600,000 two-byte characters come to
        // 1,200,000 bytes and fail, even though the string is shorter than MAX.
        need(raw.toByteArray(Charsets.UTF_8).size <= MAX)
        // Holds one frame per open bracket. The top frame tells whether a string is a key of the
        // current object.
        val stack = ArrayDeque<Frame>()
        var index = 0
        // Counts keys across every object in the message, not per object.
        var fields = 0
        try {
            while (index < raw.length) when (raw[index]) {
                '{', '[' -> {
                    // The check runs before pushing, so 24 levels of nesting are allowed and the
                    // 25th opening bracket fails.
                    need(stack.size < 24); stack.addLast(Frame(raw[index])); index++
                }
                '}', ']' -> {
                    // A closer with an empty stack fails, and so does one whose kind differs from
                    // the innermost opener, such as "[}".
                    need(stack.isNotEmpty()); val frame = stack.removeLast()
                    need(frame.type == if (raw[index] == '}') '{' else '['); index++
                }
                ',' -> {
                    // A comma resets key only inside objects; array commas are ignored.
                    stack.lastOrNull()?.takeIf { it.type == '{' }?.key = true
                    index++
                }
                '"' -> {
                    // Escapes are skipped two chars at a time, so an escaped quote does not end
                    // the string and brackets inside strings are not counted.
                    val start = index++
                    while (index < raw.length && raw[index] != '"') index += if (raw[index] == '\\') 2 else 1
                    // An unterminated string, including one ending in a lone backslash, is
                    // rejected here.
                    need(index < raw.length); index++
                    val frame = stack.lastOrNull()
                    // Only strings in key position of an object are recorded. Values and array
                    // elements pass through untouched until a comma turns key back on.
                    if (frame != null && frame.type == '{' && frame.key) {
                        // The quoted text is decoded as a JSON string, so escaped and plain
                        // spellings of the same key decode alike and count as duplicates.
                        val key = json.decodeFromString<String>(raw.substring(start, index))
                        // A repeated key in the same object fails here. The same key in sibling
                        // objects is fine, because each frame has its own set.
                        need(frame.keys.add(key)); frame.key = false
                        // The 2049th key anywhere in the message fails.
                        fields++; need(fields <= 2048)
                    }
                }
                else -> index++
            }
            // The brackets must be balanced; the strict parse that follows must then yield an
            // object at the top level.
            need(stack.isEmpty())
            // The scan does not validate tokens between brackets, so malformed literals, stray
            // colons and similar errors are left for parseToJsonElement to reject.
            return json.parseToJsonElement(raw).obj()
        } catch (failure: SfuWireException) {
            // Rethrown as is, so a failure from need keeps its type instead of being rewrapped by
            // the generic handler below.
            throw failure
        } catch (e: Exception) {
            // Any other parser or indexing failure is reported as the same wire exception.
            throw SfuWireException()
        }
    }

    /**
     * Already-parsed elements are re-serialised and scanned again, so they get the same depth,
     * key-count and size limits as raw text.
     */
    private fun JsonElement.bounded(): JsonObject = parse(toString())

    /**
     * Raw text goes straight to parse. Both descriptor overloads treat the body as embedded, so a
     * room key inside it is an extra key and fails.
     */
    fun descriptor(raw: String, room: String, callId: String, attempt: String): SfuDescriptor =
        descriptor(parse(raw), room, callId, attempt)

    fun descriptor(value: JsonElement, room: String, callId: String, attempt: String): SfuDescriptor =
        value.bounded().let { topologyBody(it, room, callId, attempt, embedded = true) }

    /**
     * Standalone topology messages must include room, which topologyBody then compares with the
     * caller's.
     */
    fun topology(raw: String, room: String, callId: String, attempt: String): SfuDescriptor =
        topologyBody(parse(raw), room, callId, attempt, embedded = false)

    fun topology(value: JsonElement, room: String, callId: String, attempt: String): SfuDescriptor =
        value.bounded().let { topologyBody(it, room, callId, attempt, embedded = false) }

    private fun topologyBody(
        obj: JsonObject,
        room: String,
        callId: String,
        attempt: String,
        embedded: Boolean,
    ): SfuDescriptor {
        // The caller's expectations are checked first, so bad arguments fail as format errors
        // rather than as mismatches.
        need(sfuId(room) && sfuId(callId) && sfuUuid(attempt))
        val required = setOf("v", "kind", "callId", "generation", "clientJoinAttemptId")
        // Example: an embedded body with v, kind, callId, generation and clientJoinAttemptId
        // passes, and adding room makes it fail. A standalone topology body needs all six keys.
        keys(obj, if (embedded) required else required + "room")
        // Embedded descriptors carry no room, so the caller's room is inserted to let scope() run
        // the same checks.
        val scope = (if (embedded) JsonObject(obj + ("room" to JsonPrimitive(room))) else obj).scope()
        // Generation is not compared, because the caller supplies none. The descriptor carries
        // whatever generation the message had.
        if (scope.room != room || scope.callId != callId || scope.clientJoinAttemptId != attempt)
            // Scope mismatches are raised with true, unlike format errors.
            throw SfuWireException(true)
        // kind is read only after the scope checks, so a mismatched scope wins over an unknown
        // kind.
        return SfuDescriptor(
            when (obj["kind"].string()) {
                "pending" -> SfuTopologyKind.Pending
                "mesh" -> SfuTopologyKind.Mesh
                "janus" -> SfuTopologyKind.Janus
                else -> throw SfuWireException()
            },
            scope,
        )
    }

    /**
     * The raw and element forms share eventBody. The element form is first re-serialised and
     * rescanned by bounded.
     */
    fun event(raw: String, expected: SfuScope): SfuWireEvent = eventBody(parse(raw), expected)

    fun event(value: JsonElement, expected: SfuScope): SfuWireEvent = eventBody(value.bounded(), expected)

    private fun eventBody(obj: JsonObject, expected: SfuScope): SfuWireEvent {
        // The scope is checked before the event's key set, so a mismatched scope is reported as a
        // mismatch rather than as a format error.
        val scope = obj.scope()
        // Equality covers the whole scope, so a message for another generation of the same join
        // attempt counts as a mismatch.
        if (scope != expected) throw SfuWireException(true)
        // When present, requestId must be a UUID string.
        val request = obj["requestId"]?.uuid()
        val eventName = obj["event"].string()
        // Every branch allows requestId, and nothing beyond base, event and the branch's own
        // fields.
        val required = base + "event"; val optional = setOf("requestId")
        // ack, closed and active-speakers return their own wrapper types; the other branches fall
        // through to the Media wrapper below.
        val event = when (eventName) {
            "ack" -> { keys(obj, required, optional); return SfuWireEvent.Ack(scope, request) }
            "closed" -> {
                // Closed allows exactly one extra key, code.
                keys(obj, required + "code", optional)
                // The code must equal the wire value of one SfuClosedCode entry.
                val code = SfuClosedCode.entries.firstOrNull { it.wire == obj["code"].string() }
                    ?: throw SfuWireException()
                // Closed is wrapped as Media with the code alongside it, and onWire requires that
                // code to be non-null.
                return SfuWireEvent.Media(scope, request, SfuEvent.Closed, code)
            }
            "publisher-answer" -> {
                // jsep must be an answer; an offer here fails inside sdp().
                keys(obj, required + "jsep", optional)
                SfuEvent.PublisherAnswer(obj["jsep"].sdp("answer"))
            }
            "subscriber-offer" -> {
                keys(obj, required + setOf("revision", "jsep", "streams"), optional)
                // Uses the 1 until 2^53 range, so a revision of 0 fails.
                val revision = obj["revision"].positive()
                val jsep = obj["jsep"].sdp("offer")
                // LinkedHashMap keeps the streams in the order received, and each mid may appear
                // only once.
                val mids = LinkedHashMap<String, SfuTrackBinding>()
                // At most 128 streams are allowed. An empty array passes and yields an empty map.
                for (entry in obj["streams"].array(128)) {
                    // Each stream has exactly mid, userId and source.
                    val item = entry.obj(); keys(item, setOf("mid", "userId", "source"))
                    val mid = item["mid"].mid()
                    // Two streams naming the same mid, for example "0" twice, fail even if their
                    // users differ.
                    need(mid !in mids)
                    mids[mid] = SfuTrackBinding(item["userId"].id(), item["source"].source())
                }
                SfuEvent.SubscriberOffer(jsep, mids, revision)
            }
            "candidate" -> {
                // transport is read before either key check, so a missing or unknown transport
                // fails in both forms.
                val role = obj["transport"].role()
                // The presence of "completed" selects the end-of-candidates form; the key check
                // rejects a message that has both "completed" and "candidate".
                if (obj["completed"] != null) {
                    keys(obj, required + setOf("transport", "completed"), optional)
                    // completed must be literally true.
                    need(obj["completed"].bool()); SfuEvent.Candidate(role, completed = true)
                } else {
                    // Without completed, the candidate object is required and parsed by
                    // candidate().
                    keys(obj, required + setOf("transport", "candidate"), optional)
                    SfuEvent.Candidate(role, obj["candidate"].candidate())
                }
            }
            "active-speakers" -> {
                keys(obj, required + "userIds", optional)
                // Up to 64 speakers, each an sfuId string. Order is kept and duplicates are not
                // removed.
                return SfuWireEvent.ActiveSpeakers(scope, request, obj["userIds"].array(64).map { it.id() })
            }
            else -> throw SfuWireException()
        }
        return SfuWireEvent.Media(scope, request, event)
    }

    /**
     * requestId defaults to a fresh random UUID string, and a supplied one must pass sfuUuid.
     */
    fun request(scope: SfuScope, command: SfuCommand, requestId: String = UUID.randomUUID().toString()): JsonObject {
        need(sfuUuid(requestId))
        // The built jsep object is run through the decoder's sdp() check. An SDP without the v=0
        // prefix, or larger than 512 KiB, fails here before sending.
        fun sdp(value: String, type: String): JsonObject = buildJsonObject {
            put("type", type); put("sdp", value)
        }.also { it.sdp(type) }
        // After building, the whole object is serialised again and must stay within MAX bytes as
        // UTF-8.
        return buildJsonObject {
            // Every request carries the same scope fields the decoder requires, with v fixed at 1.
            put("v", 1); put("room", scope.room); put("callId", scope.callId)
            put("clientJoinAttemptId", scope.clientJoinAttemptId); put("generation", scope.generation)
            put("requestId", requestId)
            when (command) {
                is SfuCommand.Publish -> {
                    put("op", "publish"); put("jsep", sdp(command.offer, "offer"))
                    // Video sources are written as lowercase names, so Camera becomes "camera".
                    put("videoSource", command.videoSource.name.lowercase())
                }
                is SfuCommand.Subscribe -> {
                    // The limit applies before distinct(), so 65 tracks fail even if they contain
                    // duplicates.
                    need(command.tracks.size <= 64)
                    put("op", "subscribe")
                    // distinct() relies on SfuSubscription equality, so two entries with the same
                    // user and source send one stream.
                    put("streams", JsonArray(command.tracks.distinct().map { target ->
                        need(sfuId(target.userId))
                        buildJsonObject { put("userId", target.userId); put("source", target.source.name.lowercase()) }
                    }))
                }
                is SfuCommand.AnswerSubscription -> {
                    // This is the same range the decoder applies to incoming revisions.
                    need(command.revision in 1 until 9_007_199_254_740_992L)
                    put("op", "subscriber-answer"); put("revision", command.revision)
                    put("jsep", sdp(command.answer, "answer"))
                }
                is SfuCommand.Candidate -> {
                    put("op", "candidate"); put("transport", command.role.name.lowercase())
                    // A completion marker must carry no candidate, and a normal entry must carry
                    // one; otherwise SfuWireException is thrown.
                    if (command.completed) {
                        need(command.candidate == null); put("completed", true)
                    } else {
                        val candidate = command.candidate ?: throw SfuWireException()
                        // The built candidate object is read back with candidate(). An empty or
                        // oversized line, or a bad sdpMid, therefore fails before sending.
                        put("candidate", buildJsonObject {
                            put("candidate", candidate.candidate)
                            put("sdpMid", candidate.sdpMid?.let { JsonPrimitive(it) } ?: JsonNull)
                            put("sdpMLineIndex", candidate.sdpMLineIndex?.let { JsonPrimitive(it) } ?: JsonNull)
                        }.also { it.candidate() })
                    }
                }
                // Restart always targets the subscriber transport and carries no other fields.
                SfuCommand.RestartSubscription -> {
                    put("op", "restart"); put("transport", "subscriber")
                }
                is SfuCommand.Source -> {
                    put("op", "source"); put("videoSource", command.videoSource.name.lowercase())
                    put("audioEnabled", command.audioEnabled); put("videoEnabled", command.videoEnabled)
                    command.unmuteRevision?.let {
                        // unmuteRevision is allowed only when audio is enabled, and it uses the
                        // same 1 until 2^53 range.
                        need(command.audioEnabled && it in 1 until 9_007_199_254_740_992L)
                        put("unmuteRevision", it)
                    }
                }
                SfuCommand.Leave -> put("op", "leave")
            }
        }.also { need(it.toString().toByteArray(Charsets.UTF_8).size <= MAX) }
    }
}
