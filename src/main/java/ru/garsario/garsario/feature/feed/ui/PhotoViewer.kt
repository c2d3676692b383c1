package ru.garsario.garsario.feature.feed.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.view.PhotoViewerDialog
import ru.garsario.garsario.feature.feed.data.PostPhoto
import ru.garsario.garsario.ui.icons.XionIcons

/**
 * One shared instance; the label is what screen readers announce.
 */
private val closeIconContent: @Composable () -> Unit = {
    Icon(XionIcons.close, "Закрыть")
}

/** Полноэкранный просмотр фото поста с [start]-го — общий просмотрщик медиа чатов. */
@Composable
internal fun PhotoViewer(photos: List<PostPhoto>, start: Int, onDismiss: () -> Unit) {
    PhotoViewerDialog(photos.map { Attachment("image", it.url, width = it.width, height = it.height) }, start, onDismiss)
}
