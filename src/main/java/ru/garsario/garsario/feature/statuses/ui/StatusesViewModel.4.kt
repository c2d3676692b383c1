package ru.garsario.garsario.feature.statuses.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.storage.LocalSettings
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.settings.data.AppSettings
import ru.garsario.garsario.feature.statuses.data.StatusFeedOps
import ru.garsario.garsario.feature.statuses.data.StatusFeedState
import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.feature.statuses.data.StatusesRepository
import ru.garsario.garsario.ui.avatar.AvatarStoryBadges115
import ru.garsario.garsario.ui.avatar.StoryBadgeOwner115

class StatusesViewModel(
    private val repo: StatusesRepository,
    private val auth: AuthRepository,
    private val localSettings: LocalSettings,
) : ViewModel() {

    private val _viewerItems: MutableStateFlow<List<StatusItem>>

    private var owner: String?

    private var epoch: Long

    private val _feed: MutableStateFlow<StatusFeedState>

    private val _ui: MutableStateFlow<StatusesUiState>

    private val settings: StateFlow<AppSettings>

    fun onFocused() {
        _ui.update { it.copy(toast = null) }
    }
    /** Глобальный mute статусов (локально). */
    fun toggleMute() {
        viewModelScope.launch { localSettings.setStatusesMuted(!muted.value) }
    }

    // ── Действия ─────────────────────────────────────────────────────────────

    fun toggleLike(item: StatusItem) {
        viewModelScope.launch {
            try {
                val r = repo.toggleLike(item.id)
                patch(item.id) {
                    it.copy(likesCount = r.likes, likedByMe = r.liked)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                toast("Не вышло: ${failText(e)}")
            }
        }
    }

    /** Просмотрено: локально гасим кольцо аватара (+ просмотры у автора на сервере). */
    fun markViewed(item: StatusItem) {
        val owner = me?.id ?: return
        // Captured before suspending so the checks below can tell whether the account changed
        // while this coroutine was waiting.
        val ownerEpoch = epoch
        viewModelScope.launch {
            localSettings.markStatusSeen(owner, item.id) {
                epoch == ownerEpoch && me?.id == owner
            }
            if (epoch == ownerEpoch && me?.id == owner) {
                val session = auth.captureProfileSession()
                AvatarStoryBadges115.store.markSeen(
                    StoryBadgeOwner115(owner, session.epoch),
                    item.author.id,
                    item.id,
                )
            }
            // Checked again after the suspending calls above; if the owner or epoch changed
            // meanwhile, no view is sent for the previous account.
            if (epoch != ownerEpoch || me?.id != owner) return@launch
            // Views of one's own statuses are not reported to the server.
            if (!item.mine) repo.view(item.id)
        }
    }

    fun canDelete(item: StatusItem): Boolean = item.mine

    fun delete(item: StatusItem) {
        viewModelScope.launch {
            try {
                repo.remove(item.id)
                // Badges are invalidated only when the store has an owner; with none set, nothing
                // is cleared.
                AvatarStoryBadges115.store.state.value.owner
                    ?.let { AvatarStoryBadges115.store.invalidate(it, item.author.id) }
                _viewerItems.update { it.filterNot { s -> s.id == item.id } }
                _feed.update { state ->
                    state.copy(items = StatusFeedOps.remove(state.items, item.id))
                }
                // Runs after the feed update so the page is clamped against the shortened list and
                // cannot point past the last item.
                _ui.update {
                    it.copy(
                        page = StatusFeedOps.clampPage(it.page, _feed.value.items.size),
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                toast("Не удалось удалить: ${failText(e)}")
            }
        }
    }

}
