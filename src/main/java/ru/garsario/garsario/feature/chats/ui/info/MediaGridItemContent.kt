/*
 * Renders one media grid cell for an index. It takes the item at that position in items and shows
 * it as a MediaCell inside an attachment menu area, and both of them report the item to onOpen.
 */
package ru.garsario.garsario.feature.chats.ui.info

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import ru.garsario.garsario.feature.chats.ui.media.view.AttachmentMenuArea
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.GalleryItem
import ru.garsario.garsario.feature.chats.ui.media.view.MediaCell

class MediaGridItemContent(
    private val items: List<GalleryItem>,
    private val onOpen: (GalleryItem) -> Unit,
) {

    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // items must hold every index the grid asks for, because an index outside its bounds
        // throws.
        val item = items[index]
        // Тайл медиа-вкладки обёрнут меню вложения; и меню, и нажатие
        // на тайл открывают элемент через `onOpen`.
        AttachmentMenuArea(
            attachment = item.attachment,
            onOpenExternally = { onOpen(item) },
        ) {
            MediaCell(
                item = item,
                onClick = { onOpen(item) },
            )
        }
    }
}
