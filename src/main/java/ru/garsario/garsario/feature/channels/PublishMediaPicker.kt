/*
 * Opens a multi-select image and video picker and stores at most the first ten picked files in the
 * given state.
 */
package ru.garsario.garsario.feature.channels

import androidx.compose.runtime.MutableState
import java.io.File
import ru.garsario.garsario.ui.platform.FilePicker
import ru.garsario.garsario.ui.platform.PickKind

/**
 * Прикрепить фото/видео к посту. Лимит 10 на пост.
 */
internal suspend fun pickPublishMedia(media: MutableState<List<File>>) {
    val picked = FilePicker.open("Фото и видео", PickKind.ImagesAndVideos, multiple = true)
    // Extra files are dropped, not rejected: picking 12 files stores files 1 to 10.
    media.value = picked.take(10)
}
