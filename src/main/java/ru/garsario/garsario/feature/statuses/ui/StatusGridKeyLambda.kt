/*
 * Adapts a key function that takes index and item into the index-only key lambda a lazy grid
 * expects.
 */
package ru.garsario.garsario.feature.statuses.ui

import ru.garsario.garsario.feature.statuses.data.StatusItem

class StatusGridKeyLambda(
    private val key: (Int, StatusItem) -> Any,
    private val items: List<StatusItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
