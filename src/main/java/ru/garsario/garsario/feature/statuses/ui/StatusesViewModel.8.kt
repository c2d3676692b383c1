package ru.garsario.garsario.feature.statuses.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.statuses.data.StatusFeedOps
import ru.garsario.garsario.feature.statuses.data.StatusFeedState
import ru.garsario.garsario.feature.statuses.data.StatusesRepository
import ru.garsario.garsario.feature.statuses.data.storyPublicationError123
import ru.garsario.garsario.feature.statuses.media.StatusMedia

class StatusesViewModel(
    container: Container,
) : ViewModel() {
    private val repo: StatusesRepository = container.statusesRepository
    private val auth: AuthRepository = container.authRepository

    private val media: StatusMedia = StatusMedia(container.context)
    private var owner: String? = null
    private val _feed: MutableStateFlow<StatusFeedState> = MutableStateFlow(StatusFeedState())
    private val _ui: MutableStateFlow<StatusesUiState> = MutableStateFlow(StatusesUiState())
    private var pending: StoryDraft? = null

    fun editStoryCaption(caption: String) {
        if (pending != null && _ui.value.busy == StatusesBusy.Idle) _ui.update { it.copy(caption = caption) }
    }

    fun onCaption(caption: String?) {
        val publish = pending ?: return
        // A second call while an upload is running is ignored, so one draft is never published
        // twice.
        if (_ui.value.busy != StatusesBusy.Idle) return
        // A null caption cancels the draft and drops its media.
        if (caption == null) {
            discardDraft(publish)
            return
        }
        // If the owner's session can't be mutated, the draft is dropped and nothing is uploaded.
        if (!auth.mutateProfileSession(publish.owner) {}) {
            discardDraft(publish)
            return
        }
        _ui.update {
            it.copy(
                busy = StatusesBusy.Uploading,
                caption = caption,
                error = null,
            )
        }
        viewModelScope.launch {
            try {
                auth.checkProfileSession(publish.owner)
                repo.checkAudience114(publish.audience, publish.session)
                // The owner's session is checked again after the audience check and after posting.
                auth.checkProfileSession(publish.owner)
                val posted =
                    when (val media = publish.media) {
                        is PendingPublish.Video -> publishVideo(publish, media, caption)
                        is PendingPublish.Photo -> publishPhoto(publish, media, caption)
                    }
                // When nothing is posted, the draft is kept and the feed is left alone; `finally`
                // still resets `busy`.
                if (posted != null) {
                    auth.checkProfileSession(publish.owner)
                    discardDraft(publish)
                    _feed.update {
                        it.copy(
                            items = StatusFeedOps.prepend(it.items, posted),
                            loading = false,
                            error = null,
                        )
                    }
                    // The new post was prepended, so it sits at index 0.
                    openFeedAt(0)
                    toast(
                        if (publish.media is PendingPublish.Photo) {
                            "Фото опубликовано"
                        } else {
                            "Ролик опубликован"
                        },
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so cancelling the scope isn't shown as a publish error.
                throw e
            } catch (e: Exception) {
                auth.mutateProfileSession(publish.owner) {
                    _ui.update { it.copy(error = e.storyPublicationError123()) }
                }
            } finally {
                // Back to idle; if the owner's session is no longer current, drop the draft as well.
                val ownerMutated =
                    auth.mutateProfileSession(publish.owner) {
                        setBusy(StatusesBusy.Idle)
                    }
                // The identity check keeps a newer draft from being discarded.
                if (!ownerMutated && pending === publish) {
                    discardDraft(publish)
                    setBusy(StatusesBusy.Idle)
                }
            }
        }
    }

    private fun discardDraft(draft: StoryDraft) {
        // A draft already replaced or discarded is left alone, so its media is never dropped
        // twice.
        if (pending !== draft) return
        pending = null
        media.drop(draft.media.file)
        _ui.update { it.copy(progress = null, caption = "", error = null) }
    }

    fun say(text: String) {
        toast(text)
    }
}
