package ru.garsario.garsario.feature.statuses.ui

import androidx.lifecycle.ViewModel
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import retrofit2.HttpException
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.auth.data.AccountEnd084
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.statuses.data.StatusFeedOps
import ru.garsario.garsario.feature.statuses.data.StatusFeedState
import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.feature.statuses.data.StatusesRepository
import ru.garsario.garsario.feature.statuses.data.StoryPublicationUnconfirmed123
import ru.garsario.garsario.feature.statuses.media.StatusMedia

class StatusesViewModel(
    private val repo: StatusesRepository,
    private val auth: AuthRepository,
    private val media: StatusMedia,
) : ViewModel() {

    private var owner: String? = null

    private val _feed = MutableStateFlow(StatusFeedState())
    private val _ui = MutableStateFlow(StatusesUiState())
    private val _events = Channel<StatusesEvent>(Channel.BUFFERED)

    private var pending: StoryDraft? = null

    private data class StoryDraft(val media: PendingPublish, val owner: AccountEnd084, val audience: String) {
        /**
         * The epoch is taken from the owner when the draft is built, so the upload and the create
         * carry the same session.
         */
        val session = RequestSessionEpoch(owner.epoch)
    }

    private suspend fun publishPhoto(draft: StoryDraft, p: PendingPublish.Photo, caption: String): StatusItem {
        val url = repo.uploadFile(p.file, "photo.jpg", "image/jpeg", draft.session)
        return createStory(draft, url, "photo", url, caption)
    }

    private suspend fun createStory(
        draft: StoryDraft,
        asset: String,
        kind: String,
        thumb: String?,
        caption: String,
        durationMs: Long? = null,
    ): StatusItem {
        // This check runs before the create request, so if it throws, nothing is sent.
        auth.checkProfileSession(draft.owner)
        try {
            return repo.create(
                asset = asset,
                kind = kind,
                thumb = thumb,
                caption = caption,
                durationMs = durationMs,
                audience = draft.audience,
                session = draft.session,
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown as-is so that a cancelled publish is never reported as
            // unconfirmed.
            throw e
        } catch (e: Exception) {
            // A 4xx is a definite rejection; any other failure leaves the outcome unknown.
            if (e is HttpException && e.code() in 400..499) throw e
            throw StoryPublicationUnconfirmed123()
        }
    }

    private suspend fun refreshOwnCounters() {
        val myId = getMe()?.id ?: return
        // The request is skipped when no own items are on screen.
        if (_feed.value.items.none { it.mine }) return
        try {
            val fresh = repo.byAuthor(myId)
            _feed.update { it.copy(items = StatusFeedOps.mergeCounters(it.items, fresh)) }
        } catch (e: CancellationException) {
            // Cancellation passes through, so the best-effort catch below never swallows it.
            throw e
        } catch (e: Exception) {
            // Counter refresh is best effort.
        }
    }

    private fun patch(id: String, change: (StatusItem) -> StatusItem) {
        // The open comments view holds its own copy of the item. The same change is applied to it,
        // which means `change` runs twice and must give the same result both times.
        _feed.update { it.copy(items = StatusFeedOps.patch(it.items, id, change)) }
        _ui.update { state ->
            val comments = state.comments
            if (comments != null && comments.item.id == id) {
                state.copy(comments = comments.copy(item = change(comments.item)))
            } else {
                state
            }
        }
    }

    private fun setBusy(b: StatusesBusy) = _ui.update { it.copy(busy = b) }
    /**
     * The trySend result is ignored, so a toast is dropped if the channel cannot take it.
     */
    private fun toast(text: String) { _events.trySend(StatusesEvent.Toast(text)) }

    /**
     * 29360128 is 28 × 1048576.
     */
    private fun limitMb(): Long = RuFormats.wholeMegabytes(29360128L)

    override fun onCleared() {
        pending?.let {
            media.drop(it.media.file)
        }
    }

    /**
     * Locale.ROOT lowercases the same way on every device, so "MP4" matches "mp4".
     */
    private fun isMp4(f: File): Boolean = MP4_EXTENSIONS.contains(f.extension.lowercase(Locale.ROOT))

    companion object {
        val PHOTO_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp", "heic")
        val VIDEO_EXTENSIONS = setOf("mp4", "mov", "m4v")
        private val MP4_EXTENSIONS = setOf("mp4", "m4v")
        fun failText(e: Throwable): String = ApiErrors.message(e)
        // Only 403, 404 and IOException get specific text; everything else uses the fallback.
        fun commentError(e: Throwable, fallback: String): String = when (e) {
            is HttpException -> when (e.code()) {
                403 -> "Удалить может только автор комментария"
                404 -> "Кажется, этого уже нет"
                else -> fallback
            }
            is java.io.IOException -> "Нет интернета. Проверьте связь и попробуйте ещё раз"
            else -> fallback
        }
    }
}
