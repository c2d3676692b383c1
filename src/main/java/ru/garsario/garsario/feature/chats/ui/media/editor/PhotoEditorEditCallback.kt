/*
 * Binds a session and photo so PhotoEditorDialogEdit can be passed as a callback that takes only
 * the edit transform.
 */
package ru.garsario.garsario.feature.chats.ui.media.editor

internal class PhotoEditorEditCallback(
    private val session: PhotoEditorSession,
    private val photo: EditorPhoto,
) : ((PhotoEdits) -> PhotoEdits) -> Unit {
    override fun invoke(edit: (PhotoEdits) -> PhotoEdits) {
        PhotoEditorDialogEdit(session, photo, edit)
    }
}
