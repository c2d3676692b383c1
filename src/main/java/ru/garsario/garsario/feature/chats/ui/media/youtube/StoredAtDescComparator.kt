/*
 * Orders cache records newest first by comparing storedAt with the arguments swapped.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

internal class StoredAtDescComparator : Comparator<YouTubeCardCache.Record> {
    override fun compare(a: YouTubeCardCache.Record, b: YouTubeCardCache.Record): Int =
        compareValues(b.storedAt, a.storedAt)
}
