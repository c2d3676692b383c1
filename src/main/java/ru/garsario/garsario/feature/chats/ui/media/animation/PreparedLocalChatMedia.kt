/*
 * Bundles a local File with an Attachment; as a data class, equality compares both.
 */
package ru.garsario.garsario.feature.chats.ui.media.animation

import java.io.File
import ru.garsario.garsario.feature.chats.data.Attachment

data class PreparedLocalChatMedia(
    val file: File,
    val attachment: Attachment,
)
