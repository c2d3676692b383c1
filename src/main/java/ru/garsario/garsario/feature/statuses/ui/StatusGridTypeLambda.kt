/*
 * Yields a null content type for every valid index; the list read still throws for an out-of-range
 * index.
 */
package ru.garsario.garsario.feature.statuses.ui

import ru.garsario.garsario.feature.statuses.data.StatusItem

class StatusGridTypeLambda(
    private val items: List<StatusItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
