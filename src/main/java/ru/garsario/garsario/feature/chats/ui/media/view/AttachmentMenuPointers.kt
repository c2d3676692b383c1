package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import java.io.File
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.common.ChatMediaEntryPoint

/**
 * Watches pointer events in the `Initial` pass. A secondary-button press is
 * consumed and opens the context menu for [att]: the downloaded file is stored
 * in [shown] and the press position (or [Offset.Zero]) in [menuAt].
 */
internal suspend fun AwaitPointerEventScope.handleAttachmentMenuPointers(
    att: Attachment,
    media: ChatMediaEntryPoint,
    shown: MutableState<File?>,
    menuAt: MutableState<Offset?>,
) {
    // Never returns normally; the loop ends only when the pointer-input coroutine is cancelled.
    while (true) {
        // The Initial pass sees the press before child handlers do.
        val e = awaitPointerEvent(PointerEventPass.Initial)
        if (e.type != PointerEventType.Press || !e.buttons.isSecondaryPressed) continue
        // Consumed so later passes do not also handle the secondary press.
        e.changes.forEach { it.consume() }
        shown.value = downloadedFile(att, media.playerCache())
        // Falls back to Offset.Zero when the event has no changes.
        menuAt.value = e.changes.firstOrNull()?.position ?: Offset.Zero
    }
}
