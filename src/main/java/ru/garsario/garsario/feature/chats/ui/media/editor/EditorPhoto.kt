package ru.garsario.garsario.feature.chats.ui.media.editor

import java.io.File

/**
 * One photo of the editor: the file it comes from, the edits made to it and its caption.
 * [ownedPath] is set when the file belongs to the editor (a paste or a camera shot) and goes away
 * with it.
 */
data class EditorPhoto(
    val id: Long,
    val source: File,
    val ownedPath: String? = null,
    val edits: PhotoEdits = PhotoEdits(),
    val caption: String = "",
)
