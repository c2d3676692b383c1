/*
 * Adapts a span function that also takes the item into the scope-and-index span lambda a lazy grid
 * expects, looking the item up by index on each call.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import ru.garsario.garsario.feature.statuses.data.StatusItem

class StatusGridSpanLambda(
    private val span: (LazyGridItemSpanScope, Int, StatusItem) -> GridItemSpan,
    private val items: List<StatusItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, index, items[index])
}
