/*
 * Turns a per-event key function into an index-based key lookup over items.
 */
package ru.garsario.garsario.feature.events.ui

import ru.garsario.garsario.feature.events.data.FamilyEvent

class IndexedItemKey(
    private val key: (FamilyEvent) -> Any,
    private val items: List<FamilyEvent>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
