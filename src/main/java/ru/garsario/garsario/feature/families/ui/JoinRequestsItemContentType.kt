/*
 * Adapts a per-request content type function into an index-based lookup that reads the request at
 * that position in items.
 */
package ru.garsario.garsario.feature.families.ui

import ru.garsario.garsario.feature.families.data.JoinRequest

internal class JoinRequestsItemContentType(
    private val contentType: (JoinRequest) -> Any?,
    private val items: List<JoinRequest>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
