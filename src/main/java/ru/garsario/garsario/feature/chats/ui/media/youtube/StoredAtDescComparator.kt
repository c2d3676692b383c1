package ru.garsario.garsario.feature.chats.ui.media.youtube

/**
 * Newest first: arguments are swapped so larger storedAt sorts earlier.
 */
internal class StoredAtDescComparator : Comparator<YouTubeCardCache113.Record> {
    override fun compare(a: YouTubeCardCache113.Record, b: YouTubeCardCache113.Record): Int =
        compareValues(b.storedAt, a.storedAt)
}
