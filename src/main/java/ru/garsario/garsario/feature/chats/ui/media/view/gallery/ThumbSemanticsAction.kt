/*
 * Semantics block for one thumbnail that sets its content description from GalleryTexts.thumb and
 * marks whether it is selected.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected

private class ThumbSemanticsAction(
    private val item: GalleryItem,
    private val index: Int,
    private val items: List<GalleryItem>,
    private val selected: Boolean,
) : Function1<SemanticsPropertyReceiver, Unit> {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // Position is passed one-based along with the total count, so index 0 in a list of 5 items
        // gives 1 and 5.
        semantics.contentDescription = GalleryTexts.thumb(item.isVideo, index + 1, items.size)
        semantics.selected = selected
    }
}
