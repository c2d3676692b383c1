/*
 * Bakes an edited photo off the main thread into a uniquely named JPEG under the cache's statuses
 * folder, hands it to the view model and closes the editor. Failures show a snackbar, an unhanded
 * file is deleted, and the busy flag is cleared in finally.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.feature.auth.data.AccountEnd
import ru.garsario.garsario.feature.chats.ui.media.editor.EditorPhoto
import ru.garsario.garsario.feature.chats.ui.media.editor.PhotoEditorSession

/**
 * Сохранение отредактированного фото: подготовка файла идёт в [Dispatchers.IO]
 * ([bakeStatusPhoto]). Редактор закрываем только после успешной подготовки файла;
 * при неудаче показываем снэкбар.
 */
internal suspend fun saveEditedPhoto(
    snackbar: SnackbarHostState,
    vm: StatusesViewModel,
    photo: EditorPhoto,
    owner: AccountEnd,
    session: PhotoEditorSession,
    editorState: MutableState<PhotoEditorSession?>,
    editingBusyState: MutableState<Boolean>,
) {
    val dir = File(AppDirs.cacheDir, "statuses").apply { mkdirs() }
    // A random UUID keeps repeated or overlapping saves from overwriting each other.
    val out = File(dir, "status-edit-${UUID.randomUUID()}.jpg")
    var handedOff = false
    try {
        val ok =
            withContext(Dispatchers.IO) { bakeStatusPhoto(photo, out, session) }
        if (ok) {
            vm.onEditedPhoto(out, photo.caption, owner)
            // Set only after onEditedPhoto returns, so if that call throws, the finally block
            // still deletes the file.
            handedOff = true
            session.clear()
            editorState.value = null
        } else {
            out.delete()
            snackbar.showSnackbar("Не удалось подготовить фото")
        }
    } catch (ce: CancellationException) {
        // Rethrown so coroutine cancellation is not reported as a failure.
        throw ce
    } catch (e: Exception) {
        snackbar.showSnackbar("Не удалось подготовить фото")
    } finally {
        if (!handedOff) out.delete()
        editingBusyState.value = false
    }
}
