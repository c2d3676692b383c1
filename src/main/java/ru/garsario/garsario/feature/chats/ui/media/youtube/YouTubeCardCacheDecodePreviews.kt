/*
 * Maps each record id to its decoded preview, leaving out records whose preview decodes to null.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

internal fun YouTubeCardCache.decodePreviews(records: List<YouTubeCardCache.Record>): Map<String, ByteArray> =
        records.mapNotNull { record -> decodePreview(record)?.let { record.id to it } }.toMap()
