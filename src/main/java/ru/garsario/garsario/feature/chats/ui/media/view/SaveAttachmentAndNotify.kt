package ru.garsario.garsario.feature.chats.ui.media.view

import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.common.ChatMediaEntryPoint
import ru.garsario.garsario.feature.chats.ui.media.common.MediaSnackState

/**
 * Saves [att] through the media file opener and shows the returned message,
 * if any, in [snack].
 */
internal suspend fun saveAttachmentAndNotify(
    media: ChatMediaEntryPoint,
    att: Attachment,
    snack: MediaSnackState,
) {
    // saveAs returns a message for the user, or null when there is nothing to report.
    val result = media.fileOpener().saveAs(att)

    // No snackbar is shown for a null result.
    result?.let { snack.show(it) }
}
