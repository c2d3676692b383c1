/*
 * Prepares a picked GIF with prepareLocalChatMedia and records the prepared file in gifOwned.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import java.io.File

import kotlin.jvm.internal.Ref

import ru.garsario.garsario.feature.chats.ui.media.animation.PreparedLocalChatMedia
import ru.garsario.garsario.feature.chats.ui.media.animation.prepareLocalChatMedia

// Готовит GIF и запоминает полученный файл как принадлежащий вложениям.
internal suspend fun AttachViewModel.keepGif(
    prepared: Ref.ObjectRef<PreparedLocalChatMedia?>,
    src: File,
    current: () -> Unit,
): Boolean {
    prepared.element = prepareLocalChatMedia(src, false, files, current)
    // checkNotNull throws if preparation left the ref null. Otherwise the result is whatever
    // gifOwned.add reports.
    return gifOwned.add(checkNotNull(prepared.element).file)
}
