/*
 * Adapts a per-event content-type function to an index-based lookup, resolving each index against
 * items.
 */
package ru.garsario.garsario.feature.events.ui

import ru.garsario.garsario.feature.events.data.FamilyEvent

class IndexedItemContentType(
    private val contentType: (FamilyEvent) -> Any?,
    private val items: List<FamilyEvent>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
