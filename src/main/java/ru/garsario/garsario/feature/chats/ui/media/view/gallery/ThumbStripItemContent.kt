/*
 * Draws one cell of a thumbnail strip for a list of gallery items, and a lazy list calls it once
 * for each index. The class keeps the items, the index of the current item, the color scheme and a
 * pick callback. invoke finds the item by index, makes the cell wider and adds a border when it is
 * the current one, and sends taps to onPick. A video cell shows a frame taken from the attachment
 * with a play icon on top. Any other cell loads the bubble image model.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import ru.garsario.garsario.feature.chats.ui.media.common.rememberBubbleImageModel
import ru.garsario.garsario.feature.chats.ui.media.view.rememberVideoFrame
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.feature.chats.ui.media.MediaRules
import ru.garsario.garsario.feature.chats.ui.media.view.THUMB_W
import ru.garsario.garsario.feature.chats.ui.media.view.THUMB_H
import ru.garsario.garsario.feature.chats.ui.media.view.THUMB_CURRENT_W

/** Превью в ленте миниатюр: текущее шире и обведено рамкой. */
internal class ThumbStripItemContent(
    private val items: List<GalleryItem>,
    private val current: Int,
    private val scheme: ColorScheme,
    private val onPick: (Int) -> Unit,
) {
    /**
     * The index must lie between 0 and items.size minus 1, so the list's item count has to match
     * items.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val it = items[index]
        // If current is outside the list, no cell is marked as selected.
        val selected = index == current
        Box(
            modifier = Modifier
                .width(if (selected) THUMB_CURRENT_W else THUMB_W)
                .height(THUMB_H)
                .clip(RoundedCornerShape(6.dp))
                .then(
                    if (selected) {
                        // The border uses the same 6.dp rounded shape as the clip, so it follows
                        // the rounded corners.
                        Modifier.border(
                            BorderStroke(3.dp, scheme.primary),
                            RoundedCornerShape(6.dp),
                        )
                    } else {
                        // An empty Modifier leaves the chain unchanged for cells that are not
                        // current.
                        Modifier
                    },
                )
                .background(scheme.onSurface.copy(alpha = 0.1f))
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable(role = Role.Button) {
                    // The callback gets the cell index, not the item, so the caller maps the index
                    // back to its own list.
                    onPick(index)
                }
                .semantics {
                    // The current cell is read as the MediaRules label followed by ", текущий".
                    // Other cells are read as the label alone.
                    contentDescription =
                        MediaRules.label(it.attachment) +
                            (
                                if (selected) {
                                    ", текущий"
                                } else {
                                    ""
                                }
                                )
                    // The this. prefix is needed because the local val selected has the same name
                    // as the semantics property.
                    this.selected = selected
                },
            contentAlignment = Alignment.Center,
        ) {
            if (it.isVideo) {
                val frame = rememberVideoFrame(it.attachment)
                // While there is no frame model, the cell shows only the tinted background and the
                // play icon.
                if (frame.model != null) {
                    AsyncImage(
                        model = frame.model,
                        contentDescription = null,
                        modifier = Modifier.matchParentSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
                // The icon is drawn after the frame, so it sits on top of it, centered by
                // contentAlignment.
                Icon(XionIcons.PlayCircleFill, null, Modifier.size(22.dp), Color.White)
            } else {
                // Crop fills the whole cell even when the image's aspect ratio differs from it.
                AsyncImage(
                    model = rememberBubbleImageModel(it.attachment),
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}
