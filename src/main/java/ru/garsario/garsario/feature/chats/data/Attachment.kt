package ru.garsario.garsario.feature.chats.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * One attached file inside a chat's attachment manifest. Unknown JSON keys are
 * ignored on read.
 *
 * @property url `file://<absolute path>` for a file stored on this device.
 * @property listenedBy identities that listened to a voice note.
 */
data class Attachment(
    val kind: String,
    val url: String,
    val name: String? = null,
    val size: Long? = null,
    val mime: String? = null,
    val durationMs: Long? = null,
    val waveform: List<Double>? = null,
    val listenedBy: List<String> = emptyList(),
    val width: Int? = null,
    val height: Int? = null,
    val thumbUrl: String? = null,
    /** Name and phone numbers of a shared contact card. */
    val contactName: String? = null,
    val contactPhones: List<String> = emptyList(),
    /**
     * Local-only voice identity; written to JSON only when local state is
     * requested for an audio attachment.
     */
    val voiceIdentity: String? = null,
) {
    val isLocal: Boolean get() = url.startsWith("file://")
    val localPath: String? get() = if (isLocal) url.removePrefix("file://") else null

    fun toJson(localState: Boolean = false): JsonObject = buildJsonObject {
        put("kind", kind)
        put("url", url)
        name?.let { put("name", it) }
        size?.let { put("size", it) }
        mime?.let { put("mime", it) }
        durationMs?.let { put("durationMs", it) }
        // An empty waveform is still written as [] and reads back as an empty list, not null;
        // non-numeric entries are dropped on read.
        waveform?.let { w -> putJsonArray("waveform") { w.forEach { add(JsonPrimitive(it)) } } }
        // Omitting an empty list round-trips, since a missing key reads back as emptyList().
        if (listenedBy.isNotEmpty()) {
            putJsonArray("listenedBy") { listenedBy.forEach { add(JsonPrimitive(it)) } }
        }
        // Image dimensions and thumbnail.
        width?.let { put("width", it) }
        height?.let { put("height", it) }
        thumbUrl?.let { put("thumbUrl", it) }
        // Contact fields are written only for contact attachments and are
        // always sanitized first.
        if (ContactCard.isContact(this@Attachment)) {
            // When sanitize returns null, neither contact key is written.
            ContactCard.sanitize(contactName, contactPhones)?.let { card ->
                card.name?.let { put("contactName", it) }
                if (card.phones.isNotEmpty()) {
                    putJsonArray("contactPhones") { card.phones.forEach { add(JsonPrimitive(it)) } }
                }
            }
        }
        /**
         * Local-only voice identity, kept under an underscore-prefixed key and
         * written only for audio attachments when local state is requested.
         */
        if (localState && kind == "audio") {
            voiceIdentity?.let { put("_voiceIdentity110", it) }
        }
    }

    companion object {
        const val LOCAL_FILE_PREFIX = "file://"
        /** Largest accepted image dimension. */
        private const val MAX_DIMENSION = 100_000L

        /**
         * Reads without local state, so any _voiceIdentity110 key is ignored.
         */
        fun fromJson(j: JsonObject): Attachment = fromJson(j, false)

        fun fromJson(
            j: JsonObject,
            localState: Boolean,
        ): Attachment {
            /**
             * Contact fields are sanitized again on read; at most 64 phone
             * entries are considered.
             */
            val contact = ContactCard.sanitize(
                name = str(j, "contactName"),
                phones = (j["contactPhones"] as? JsonArray)
                    ?.take(64)
                    ?.mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }
                    ?: emptyList(),
            )
            // A missing kind reads as "file" and a missing url as "", so isLocal is false and
            // localPath is null.
            return Attachment(
                kind = str(j, "kind") ?: "file",
                url = str(j, "url").orEmpty(),
                name = str(j, "name"),
                size = long(j, "size"),
                mime = str(j, "mime"),
                durationMs = long(j, "durationMs"),
                waveform = (j["waveform"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull },
                listenedBy = (j["listenedBy"] as? JsonArray)
                    ?.mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }
                    ?: emptyList(),
                // Optional image fields; out-of-range or malformed values are dropped.
                width = j.dimension("width"),
                height = j.dimension("height"),
                thumbUrl = str(j, "thumbUrl")?.takeIf(String::isNotBlank),
                contactName = contact?.name,
                contactPhones = contact?.phones ?: emptyList(),
                voiceIdentity = if (localState) {
                    // Without local state this key is ignored, and a present value outside 1 to
                    // 2048 characters also reads back as null.
                    str(j, "_voiceIdentity110")
                        ?.takeIf { it.length in 1..2048 }
                } else {
                    null
                },
            )
        }

        /**
         * Zero, negative, malformed or above 100000 values become null, so toInt never truncates;
         * 1920 stays 1920, 0 and 200000 are dropped.
         */
        private fun JsonObject.dimension(key: String): Int? =
            long(this, key)?.takeIf { it in 1..MAX_DIMENSION }?.toInt()
    }
}
