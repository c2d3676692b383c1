/*
 * Adapts a span function written for a GalleryItem to the grid's index-based span lambda, running
 * it with the given span scope as receiver.
 */
package ru.garsario.garsario.feature.chats.ui.info

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import ru.garsario.garsario.feature.chats.ui.media.view.gallery.GalleryItem

class MediaGridItemSpan(
    private val span: LazyGridItemSpanScope.(GalleryItem) -> GridItemSpan,
    private val items: List<GalleryItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    override fun invoke(scope: LazyGridItemSpanScope, item: Int): GridItemSpan = scope.span(items[item])
}
