/*
 * Adapts a per-request key function into an index-based lookup that reads the request at that
 * position in items.
 */
package ru.garsario.garsario.feature.families.ui

import ru.garsario.garsario.feature.families.data.JoinRequest

internal class JoinRequestsItemKey(
    private val key: (JoinRequest) -> Any,
    private val items: List<JoinRequest>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
