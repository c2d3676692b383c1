/*
 * Restores cached cards from stored bytes. It decodes a size-capped JSON envelope and keeps its
 * still-valid records keyed by id, but only when the envelope passes the version, owner, count and
 * duplicate-id checks. It then decodes a preview for each kept record.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

internal fun YouTubeCardCache.activateLoad(bytes: ByteArray?, owner: String): Pair<Map<String, YouTubeCardCache.Record>, Map<String, ByteArray>> {
        // Input over 256 KiB, or JSON that fails to decode, gives null, which then fails the
        // version check and yields an empty map.
        val value = bytes
            ?.takeIf { it.size <= 256 * 1024 }
            ?.let { runCatching { json.decodeFromString(YouTubeCardCache.Envelope.serializer(), String(it, Charsets.UTF_8)) }.getOrNull() }
        val now = clock.nowMs()
        // Only accept a stored envelope of the current version, for this owner, bounded in size and without duplicate ids
        val map = if (
            value?.version == 1 &&
            value.ownerHash == ownerHash(owner) &&
            value.records.size <= 128 &&
            value.records.map { it.id }.distinct().size == value.records.size
        ) {
            value.records
                .filter { record -> valid(record, now) }
                .associateBy { it.id }
        } else {
            emptyMap()
        }
        val previews = map.values.mapNotNull { record -> decodePreview(record)?.let { record.id to it } }.toMap()
        return map to previews
    }
