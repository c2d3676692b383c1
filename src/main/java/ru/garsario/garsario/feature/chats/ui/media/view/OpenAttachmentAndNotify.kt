package ru.garsario.garsario.feature.chats.ui.media.view

import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.common.MediaSnackState

/**
 * Opens [att] through [opener] and shows the returned message, if any, in
 * [snack].
 */
internal suspend fun openAttachmentAndNotify(
    opener: MediaFileOpener,
    att: Attachment,
    snack: MediaSnackState,
) {
    val result = opener.open(att)

    // A null result from open shows nothing.
    result?.let { snack.show(it) }
}
