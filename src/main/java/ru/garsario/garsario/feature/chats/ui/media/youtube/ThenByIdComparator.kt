/*
 * Adds an id tiebreak to another record comparator, so records it ranks equal fall back to
 * ascending id order.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

internal class ThenByIdComparator(
    private val previous: Comparator<YouTubeCardCache.Record>,
) : Comparator<YouTubeCardCache.Record> {
    override fun compare(a: YouTubeCardCache.Record, b: YouTubeCardCache.Record): Int {
        val left = previous.compare(a, b)
        return if (left != 0) left else compareValues(a.id, b.id)
    }
}
