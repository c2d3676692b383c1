/*
 * Turns the feed repository's posts into screen state and passes user actions back to it. The
 * state combines the feed, the signed-in user's id, the user's families, the local pull flag and
 * reported keys. When any of them changes, the post list is rebuilt with ownership and delete
 * rights for each post. Actions run in viewModelScope. Their failures become one-shot snackbar
 * texts in messages, while a first-page load error stays in the state.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.ActiveFamily
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.families.data.FamiliesRepository
import ru.garsario.garsario.feature.feed.data.FeedLogic
import ru.garsario.garsario.feature.feed.data.FeedRepository
import ru.garsario.garsario.feature.safety.data.ReportKeys
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.feature.safety.data.ReportedContent

/** Состояние ленты с правами на посты; ошибки действий уходят в [messages]. */
class FeedViewModel @Inject constructor(
    private val repo: FeedRepository,
    auth: AuthRepository,
    private val families: FamiliesRepository,
    private val activeFamily: ActiveFamily,
    reported: ReportedContent,
) : ViewModel() {

    /**
     * Rebuilt whole on every upstream emission; loaded and error come from the repository, while
     * refreshing comes only from this view model.
     */
    data class UiState(
        val posts: List<PostItem> = emptyList(),
        val loaded: Boolean = false,
        val error: Throwable? = null,
        /** Идёт pull-to-refresh. */
        val refreshing: Boolean = false,
        /** Идёт догрузка следующей страницы. */
        val loadingMore: Boolean = false,
        /** Последняя догрузка упала. */
        val moreFailed: Boolean = false,
        /** Страницы кончились. */
        val endReached: Boolean = false,
    )

    /**
     * Set only by pullRefresh, so the spinner shows for user-started refreshes and not for the
     * load started in onShown.
     */
    private val refreshing = MutableStateFlow(false)
    /** Одноразовые сообщения об ошибках для снэкбара. */
    private val _messages = Channel<String>(Channel.BUFFERED)
    /**
     * Each message goes to one collector only and waits in the buffer while nobody is collecting.
     */
    val messages: Flow<String> = _messages.receiveAsFlow()

    /**
     * The user id passes through distinctUntilChanged, so other auth updates do not rebuild the
     * list. Upstreams stay subscribed for 5 seconds after the last collector leaves, so a quick
     * configuration change does not restart them. Before the first emission, collectors see an
     * empty UiState with loaded false.
     */
    val state: StateFlow<UiState> = combine(
        repo.state,
        auth.state.map { it.user?.id }.distinctUntilChanged(),
        families.mine,
        refreshing,
        reported.keys,
    ) { feed, me, mine, pulling, hidden ->
        UiState(
            posts = feed.posts
                // Посты, на которые пожаловались, не показываем.
                .filter { ReportKeys.key(ReportTargetType.Post, it.id) !in hidden }
                .map {
                    // mine is true only when the author id equals the signed-in user's id;
                    // canDelete also weighs the user's families.
                    PostItem(
                        post = it,
                        mine = it.author.id == me,
                        canDelete = FeedLogic.canDelete(it, me, mine),
                    )
                },
            loaded = feed.loaded,
            error = feed.firstPageError,
            refreshing = pulling,
            loadingMore = feed.loadingMore,
            moreFailed = feed.loadMoreError,
            endReached = feed.endReached,
        )
    }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), UiState())

    /** Загрузить ленту при показе экрана, а список семей — только если он не свежий. */
    fun onShown() {
        viewModelScope.launch { repo.refresh() }
        // Skipped when the families list is already fresh, saving a request each time the screen
        // is shown again.
        if (!families.mineFresh) viewModelScope.launch { families.ensureMine() }
    }

    /** Pull-to-refresh: обновить ленту со спиннером; при сбое поверх уже загруженной ленты — снэкбар. */
    fun pullRefresh() {
        // Repeated pulls while one is still running are ignored.
        if (refreshing.value) return
        refreshing.value = true
        viewModelScope.launch {
            try {
                val failure = repo.refresh().exceptionOrNull()
                // A failure before the feed has ever loaded already shows through state.error, so
                // only failures over loaded posts get a snackbar.
                if (failure != null && repo.state.value.loaded) {
                    _messages.send(feedErrorText(failure))
                }
            } finally {
                // Kept in finally so the spinner also stops when refresh throws or the scope is
                // cancelled.
                refreshing.value = false
            }
        }
    }

    /** Догрузить следующую страницу. */
    fun loadMore() {
        repo.loadMore()
    }

    fun toggleLike(postId: String) {
        viewModelScope.launch {
            // Failures arrive through the returned Result rather than as exceptions, and are sent
            // as snackbar texts.
            repo.toggleLike(postId).onFailure { _messages.send(feedErrorText(it)) }
        }
    }

    fun delete(postId: String) {
        viewModelScope.launch {
            try {
                repo.deletePost(postId)
            } catch (e: CancellationException) {
                // Rethrown so cancelling the scope still stops the coroutine instead of showing up
                // as a delete error.
                throw e
            } catch (e: Exception) {
                _messages.send("Не удалось удалить: ${ApiErrors.message(e)}")
            }
        }
    }

    /** Сбросить выбранную семью перед открытием «Событий». */
    fun beforeOpenEvents() { activeFamily.set(null) }
}
