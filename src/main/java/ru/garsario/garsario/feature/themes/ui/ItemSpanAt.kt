/*
 * Adapts a per-item span lambda to the index-based form a lazy grid expects, looking up the item
 * by its position.
 */
package ru.garsario.garsario.feature.themes.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** [items(span = …)] для списка: размах ячейки по индексу. */
private class ItemSpanAt(
    private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The grid scope becomes the span lambda's receiver.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span.invoke(scope, items[index])
}
