/*
 * Turns a span lambda over tiles into an index-based span function by calling it in the grid's
 * span scope with the tile at that index.
 */
package ru.garsario.garsario.feature.calls.effects

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
private class ItemSpanAt(
    private val span: LazyGridItemSpanScope.(EffectTile) -> GridItemSpan,
    private val tiles: List<EffectTile>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = scope.span(tiles[index])
}
