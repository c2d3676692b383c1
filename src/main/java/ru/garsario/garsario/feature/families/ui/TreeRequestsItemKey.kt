/*
 * Adapts a per-request key function for tree change requests into an index-based lookup that reads
 * the request at that position in items.
 */
package ru.garsario.garsario.feature.families.ui

import ru.garsario.garsario.feature.tree.formal.data.TreeChangeRequest

internal class TreeRequestsItemKey(
    private val key: (TreeChangeRequest) -> Any,
    private val items: List<TreeChangeRequest>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
