package ru.garsario.garsario.feature.statuses.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ru.garsario.garsario.feature.auth.data.AccountEnd084
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.statuses.data.StatusComment
import ru.garsario.garsario.feature.statuses.data.StatusesRepository

class StatusesViewModel(
    private val repo: StatusesRepository,
    private val auth: AuthRepository,
) : ViewModel() {

    private val _ui = MutableStateFlow(StatusesUiState())

    /** One-off events of the comments sheet. */
    private val _commentEvents = Channel<CommentsEvent>(Channel.BUFFERED)

    fun sendComment(text: String) {
        val c = _ui.value.comments ?: return
        val clean = text.trim()
        // Whitespace-only text is ignored, and the sending flag blocks a second send while one is
        // in flight.
        if (clean.isEmpty() || c.sending) return
        // Captured before launching so the result only lands in the sheet of the status it was
        // sent for.
        val id = c.item.id
        updateComments(id) { it.copy(sending = true) }
        viewModelScope.launch {
            try {
                val added = repo.addComment(id, clean)
                var count = 0
                updateComments(id) { s ->
                    s.copy(items = s.items + added).also { count = it.items.size }
                }
                // Keep the counter on the status card in step with the comment list.
                patch(id) { it.copy(commentsCount = count) }
                // trySend never suspends; with a full buffer the event is dropped.
                _commentEvents.trySend(CommentsEvent.Sent)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope stops the coroutine instead of being shown
                // to the user as a send failure.
                throw e
            } catch (e: Exception) {
                _commentEvents.trySend(
                    CommentsEvent.Message(commentError(e, "Комментарий не отправился, попробуйте ещё раз"))
                )
            } finally {
                // Clears the flag even on failure; if the sheet was closed or switched to another
                // status meanwhile, this leaves state untouched.
                updateComments(id) { it.copy(sending = false) }
            }
        }
    }

    fun canDeleteComment(c: StatusComment): Boolean {
        // Without a current account nothing can be deleted.
        val me = getMe() ?: return false
        return me.isAdmin || c.author.id == me.id
    }

    fun removeComment(comment: StatusComment) {
        val id = _ui.value.comments?.item?.id ?: return
        viewModelScope.launch {
            try {
                repo.removeComment(comment.id)
                var count = 0
                updateComments(id) { s ->
                    s.copy(items = s.items.filter { it.id != comment.id }).also { count = it.items.size }
                }
                patch(id) { it.copy(commentsCount = count) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _commentEvents.trySend(
                    CommentsEvent.Message(commentError(e, "Не получилось удалить, попробуйте ещё раз"))
                )
            }
        }
    }

    /** Applies [change] only while the comments sheet is still open for [statusId]. */
    private fun updateComments(statusId: String, change: (CommentsState) -> CommentsState) {
        _ui.update { s ->
            val c = s.comments
            if (c != null && c.item.id == statusId) s.copy(comments = change(c)) else s
        }
    }

    fun onPicked(files: List<File>) {
        // Only the first picked file is used; an empty list does nothing.
        val file = files.firstOrNull() ?: return
        // Locale.ROOT keeps case folding independent of the device language, so "JPG" matches
        // "jpg".
        val extension = file.extension.lowercase(Locale.ROOT)
        if (extension in PHOTO_EXTENSIONS) {
            prepareDraft(file, true)
        } else if (extension in VIDEO_EXTENSIONS) {
            prepareDraft(file, false)
        } else {
            toast("Выберите фото или видео")
        }
    }

    /**
     * Null when mutateProfileSession returns false for the captured session.
     */
    internal fun captureStoryOwner(): AccountEnd084? =
        auth.captureProfileSession().takeIf { auth.mutateProfileSession(it) {} }

    internal fun onEditedPhoto(file: File, caption: String, owner: AccountEnd084) {
        prepareDraft(file, true, caption, owner)
    }
}
