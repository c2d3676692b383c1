/*
 * Backs a comments screen for a single post, whose route arguments are read from SavedStateHandle.
 * State lives in one UiState StateFlow, and one-off error texts go through a buffered channel.
 * load() fills the post and then the comments, each from the repository's saved copy first and
 * then from the network. load() runs again whenever the repository reports changed comments for
 * this post, and after every successful action or send. Actions share one busy flag so only one
 * runs at a time, while send() is guarded separately by UiState.sending.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException
import ru.garsario.garsario.app.nav.CommentsRoute
import ru.garsario.garsario.feature.feed.data.FeedRepository
import ru.garsario.garsario.feature.feed.data.Post
import ru.garsario.garsario.feature.feed.data.PostComment

class CommentsViewModel @Inject constructor(
    savedState: SavedStateHandle,
    private val repo: FeedRepository,
) : ViewModel() {
    /**
     * The route is decoded again for each field. postId keys every repository call and the
     * commentsChanged filter.
     */
    private val postId: String = savedState.toRoute<CommentsRoute>().postId
    private val routeCanComment = savedState.toRoute<CommentsRoute>().canComment
    val highlightCommentId: String? = savedState.toRoute<CommentsRoute>().highlightCommentId
    val highlightPost: Boolean = savedState.toRoute<CommentsRoute>().highlightPost

    /**
     * A null comments list means nothing to show, either before any load or after a 401/403/404
     * clears it, which is different from an empty list.
     */
    data class UiState(
        val comments: List<PostComment>? = null,
        val post: Post? = null,
        val postError: Boolean = false,
        val error: Throwable? = null,
        val reloading: Boolean = false,
        val initialLoadFinished: Boolean = false,
        val draft: String = "",
        val reply: PostComment? = null,
        val sending: Boolean = false,
        /** Увеличивается после каждой успешной отправки. */
        val sentCount: Int = 0,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Because the channel is BUFFERED, send() in action() normally does not suspend. With
     * receiveAsFlow, each message reaches only one collector.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    /**
     * A load() called while this job is active is dropped, not queued. A change that arrives
     * mid-load only shows up if the running request already sees it.
     */
    private var loadJob: Job? = null
    /**
     * Set before launching and cleared in finally. A second action call made while one is running
     * is ignored.
     */
    private var actionBusy = false

    /** Пока пост недоступен и не загружен — комментировать нельзя; иначе решает пост,
     *  а без его флага — маршрут. */
    val canComment: Boolean
        get() = if (_state.value.postError && _state.value.post == null) false
                else _state.value.post?.canComment ?: routeCanComment

    init {
        load()
        // Перезагрузка при изменении комментариев этого поста.
        viewModelScope.launch {
            // Only change notifications for this postId trigger a reload. Other posts' ids are
            // filtered out.
            repo.commentsChanged.filter { it == postId }.collect { load() }
        }
    }

    fun load() {
        if (loadJob?.isActive == true) return
        loadJob = viewModelScope.launch {
            // Пост: кэш вперёд сети
            if (_state.value.post == null) {
                // The saved post is used only while no post is shown yet. A failure reading it is
                // swallowed and the network request still follows.
                runCatching { repo.savedPost(postId) }.getOrNull()?.let { saved ->
                    _state.update { it.copy(post = saved) }
                }
            }
            try {
                val post = repo.post(postId)
                _state.update { it.copy(post = post, postError = false) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // For example, an HTTP 404 clears the post and comments, sets error and returns,
                // skipping the comments request. A 500 or a non-HTTP failure keeps the shown post
                // and goes on to load comments.
                val hint = e is HttpException && e.code() in listOf(401, 403, 404)
                // Пост стал недоступен — сохранённый payload (и его can_comment) сбрасываем
                _state.update { it.copy(postError = true, post = if (hint) null else it.post) }
                // 401/403/404 — комменты и поле ввода закрываем вместе с постом.
                if (hint) {
                    _state.update { it.copy(error = e, comments = null, reloading = false) }
                    return@launch
                }
            }
            // Комменты: то же — кэш, затем сеть
            if (_state.value.comments == null) {
                // Comments are checked again inside update so a list set in the meantime, for
                // example by send(), is not replaced by the saved copy.
                runCatching { repo.savedComments(postId) }.getOrNull()?.let { saved ->
                    _state.update { st ->
                        if (st.comments != null) st
                        else st.copy(comments = saved)
                    }
                }
            }
            // reloading marks the network request while the current list stays visible.
            _state.update { it.copy(reloading = true) }
            try {
                val c = repo.comments(postId)
                CommentsJournal.record(postId, c.size)
                _state.update {
                    // ответ, на который нажали, все ещё в присланной копии — ок; иначе сбросить
                    val reply = it.reply?.takeIf { r -> c.any { x -> x.id == r.id } }
                    it.copy(comments = c, reply = reply, reloading = false, error = null, initialLoadFinished = true)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Same split as for the post. Auth or not-found errors hide the comments, and any
                // other error keeps the last list shown.
                val hint = e is HttpException && e.code() in listOf(401, 403, 404)
                _state.update {
                    it.copy(
                        // 401/403/404 — сохранённые комменты больше не показываем; прочее — последнее видное.
                        comments = if (hint) null else it.comments,
                        reply = if (hint) null else it.reply,
                        reloading = false,
                        error = e,
                        initialLoadFinished = true,
                    )
                }
            }
        }
    }

    fun onDraft(text: String) = _state.update { it.copy(draft = text) }
    fun reply(comment: PostComment?) = _state.update { it.copy(reply = comment) }

    private fun action(block: suspend () -> Unit) {
        if (actionBusy) return
        actionBusy = true
        viewModelScope.launch {
            try {
                block()
                // Reload after success. If a load is already running, this call is skipped.
                load()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The failure is turned into text by feedErrorText and queued for the UI. No state
                // field changes.
                _messages.send(feedErrorText(e))
            } finally {
                actionBusy = false
            }
        }
    }

    /**
     * With no post loaded the block does nothing, yet it still counts as success and reloads.
     */
    fun reactPost(type: String) = action { _state.value.post?.let { repo.reactPost(it, type) } }
    fun reactComment(comment: PostComment, type: String) =
        action { repo.reactComment(postId, comment, type) }

    fun deleteComment(comment: PostComment) =
        action { repo.deleteComment(postId, comment.id) }

    /**
     * done runs only if the deletion returns normally. On failure the UI gets a message instead.
     */
    fun deletePost(done: () -> Unit) = action {
        repo.deletePost(postId)
        done()
    }

    fun send() {
        // Sending is blocked by the same rule the input field uses.
        if (!canComment) return
        val cur = _state.value
        val text = cur.draft.trim()
        // Whitespace-only drafts are ignored, and the sending flag stops a second send until the
        // first one finishes.
        if (text.isEmpty() || cur.sending) return
        _state.update { it.copy(sending = true) }
        viewModelScope.launch {
            try {
                // parent_comment_id шлём только если родитель есть в текущей копии
                val parentId = cur.reply?.id
                    ?.takeIf { id -> cur.comments.orEmpty().any { it.id == id } }
                val created = repo.addComment(postId, text, parentId)
                _state.update { state ->
                    // прежняя копия этого комментария убирается, созданный добавляется в конец
                    val others = state.comments.orEmpty().filter { it.id != created.id }
                    state.copy(
                        comments = others + created,
                        draft = "",
                        reply = null,
                        sending = false,
                        sentCount = state.sentCount + 1,
                    )
                }
                // Reloads so the list matches the server after the local append.
                load()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure the draft and reply stay, so the user can retry.
                _state.update { it.copy(sending = false) }
                _messages.send(feedErrorText(e))
            }
        }
    }
}
