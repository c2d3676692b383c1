/*
 * Adapts a per-comment contentType function to an index-based lookup; an index outside items
 * throws on the list access.
 */
package ru.garsario.garsario.feature.statuses.ui

import ru.garsario.garsario.feature.statuses.data.StatusComment

private class CommentsItemContentType(
    private val contentType: (StatusComment) -> Any?,
    private val items: List<StatusComment>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val c = items[index]
        return contentType(c)
    }
}
