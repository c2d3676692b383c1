package ru.garsario.garsario.feature.feed.data

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.HttpException
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.runtime.ResumableUploader
import ru.garsario.garsario.core.util.HumanDate
import ru.garsario.garsario.feature.auth.data.AuthRepository

/** Репозиторий ленты постов; один экземпляр на приложение. */
@Singleton
class FeedRepository internal constructor(
    internal val api: FeedApi,
    socket: SocketService,
    userIds: Flow<String?>,
    private val scope: CoroutineScope,
    private val disk: JsonDiskCache = JsonDiskCache.disabled(),
    internal val resumable: ResumableUploader? = null,
    /** Хранилище токенов для привязки кэша комментариев к владельцу. */
    private val tokens: TokenStorage? = null,
) {
    internal val _state = MutableStateFlow(FeedState())
    val state: StateFlow<FeedState> = _state.asStateFlow()

    private val _commentsChanged =
        MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 16)
    val commentsChanged: SharedFlow<String> = _commentsChanged.asSharedFlow()

    /** Сериализует загрузку первой страницы. */
    private val firstPageLock = Mutex()

    /** Запросы refresh от realtime-событий, схлопываемые дебаунсом. */
    private val refreshRequests = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)

    /** Посты с лайком в полёте: повторный тап — no-op. */
    private val likesInFlight: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Поколение аккаунта: отсекает поздние ответы прежней сессии. */
    @Volatile
    private var generation: Int = 0

    init {
        // Единая подписка Socket.IO → авто-refresh + точечные обновления постов + сигнал комментариев.
        scope.launch { socket.events.collect { onSocketEvent(it) } }
        scope.launch {
            refreshRequests.debounce(REFRESH_DEBOUNCE_MS).collect { refresh() }
        }
        // Смена аккаунта сбрасывает ленту прежнего.
        scope.launch {
            // drop(1) skips the first emitted value, so only a later change to null clears the
            // feed.
            userIds.distinctUntilChanged().drop(1).collect { userId -> if (userId == null) clear() }
        }
    }

    @Inject
    constructor(
        api: FeedApi,
        socket: SocketService,
        auth: AuthRepository,
        @ApplicationScope scope: CoroutineScope,
        disk: JsonDiskCache,
        resumable: ResumableUploader,
        tokens: TokenStorage,
    ) : this(api, socket, auth.state.map { it.user?.id }, scope, disk, resumable, tokens)

    /** Локальный пост: сначала in-memory лента, затем диск `post_<id>`. */
    suspend fun savedPost(id: String): Post? {
        state.value.posts.firstOrNull { it.id == id }?.let { return it }
        val json = disk.read("post_$id") as? JsonObject ?: return null
        return Post.fromJson(json)
    }

    /**
     * Загрузка поста с сервера. 401/403/404 текущей сессии удаляют пост с диска и из ленты;
     * ответ прежней сессии отбрасывается.
     */
    suspend fun post(id: String): Post? {
        // Captured before the request, so a clear() during the call makes this response count as
        // stale.
        val gen = generation
        val raw = try {
            api.post(id)
        } catch (e: HttpException) {
            // Only the current session may evict the cached post, its comments and its feed entry;
            // a stale 401 must not wipe data of the new account.
            if (gen == generation && e.code() in listOf(401, 403, 404)) {
                disk.remove("post_$id")
                disk.remove(commentsKey(id))
                _state.update { it.copy(posts = it.posts.filterNot { p -> p.id == id }) }
            }
            throw e
        }
        // This CancellationException is the type coroutine code treats as cancellation, so callers
        // do not report it as a failure.
        if (gen != generation) throw CancellationException("Account changed")
        disk.write("post_$id", raw)
        return Post.fromJson(raw)
    }

    /** Перезагрузка первой страницы. Успех пишется на диск; ошибка — в [FeedState.firstPageError]. */
    suspend fun refresh(): Result<Unit> = inApp { loadFirstPage() }

    /**
     * refresh() comes from the user and from the debounced socket collector; the lock keeps two
     * first-page loads from merging into state at once.
     */
    private suspend fun loadFirstPage(): Result<Unit> = firstPageLock.withLock {
        val gen = generation
        // Диск восстанавливаем только при первом входе ленты в процессе, не на каждом refresh.
        restoreSaved(gen)
        return try {
            val raw = api.feed()
            val page = parsePosts(raw)
            // 20 — размер страницы ленты по умолчанию.
            val fullPage = raw.size >= 20
            // Поздний успех прежней сессии молча отбрасывается.
            if (gen == generation) {
                _state.update { s ->
                    val merged = FeedLogic.mergeFirstPage(page, s.posts, full = fullPage)
                    s.copy(
                        posts = merged,
                        loaded = true,
                        firstPageError = null,
                        loadMoreError = false,
                        endReached = FeedLogic.endReachedAfterRefresh(
                            full = fullPage,
                            freshSize = page.size,
                            mergedSize = merged.size,
                            wasEndReached = s.endReached,
                        ),
                    )
                }
                // Raw JSON is cached, including entries that failed to parse, and only for the
                // current generation.
                disk.writeObjects(DISK_KEY, raw)
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Поздняя ошибка прежней сессии не попадает в состояние нового аккаунта.
            if (gen == generation) {
                _state.update { it.copy(firstPageError = e) }
            }
            Result.failure(e)
        }
    }

    private suspend fun restoreSaved(gen: Int) {
        // Disk is read only while nothing is loaded yet.
        if (_state.value.loaded) return
        val raw = disk.readObjects(DISK_KEY) ?: return
        val saved = parsePosts(raw)
        // Устаревшее чтение из прежнего аккаунта не должно заполнить state нового.
        if (gen != generation) return
        // loaded is checked again inside the atomic update, so a load that finished first is never
        // overwritten by cached posts.
        _state.update { current ->
            if (current.loaded) current
            else current.copy(
                posts = saved,
                loaded = true,
                endReached = raw.size < 20,
            )
        }
    }

    private companion object {
        /** Окно дебаунса refresh от realtime-событий. */
        const val REFRESH_DEBOUNCE_MS = 400L

        /** Ключ дискового кэша первой страницы ленты. */
        const val DISK_KEY = "feed"

        /** MIME-тип загружаемых фото. */
        const val JPEG = "image/jpeg"

        // Имя файла загружаемого фото.
        const val UPLOAD_NAME = "photo.jpg"
    }

    /** Инкрементальная подгрузка старее: курсор = createdAt последнего элемента. */
    fun loadMore() {
        val s = _state.value
        // Without posts there is no cursor; loadingMore blocks a second concurrent request.
        if (!s.loaded || s.loadingMore || s.endReached || s.posts.isEmpty()) return
        // Set before launching, so a repeated call returns early on the guard above.
        _state.update { it.copy(loadingMore = true, loadMoreError = false) }
        val gen = generation
        scope.launch {
            try {
                // Read inside the coroutine from the latest state; the last post is the oldest and
                // gives the cursor.
                val before = HumanDate.toServerIso(_state.value.posts.last().createdAt)
                val raw = api.feed(before = before)
                val page = parsePosts(raw)
                // Stale page dropped; clear() has already replaced the whole state.
                if (gen != generation) return@launch
                _state.update { cur ->
                    cur.copy(
                        posts = FeedLogic.appendOlder(cur.posts, page),
                        loadingMore = false,
                        endReached = raw.size < 20 || page.isEmpty(),
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Ошибка прежней сессии не попадает в ленту нового пользователя.
                if (gen == generation) {
                    _state.update { it.copy(loadingMore = false, loadMoreError = true) }
                }
            }
        }
    }

    /** Лента конкретной семьи, без общей пагинации. */
    suspend fun familyFeed(familyId: String, before: String? = null): List<Post> =
        parsePosts(api.feed(familyId = familyId, before = before))

    /** Создание поста; фото загружаются перед отправкой, прогресс — через [onUpload]. */
    suspend fun createPost(
        text: String,
        familyId: String?,
        photos: List<PreparedPhoto> = emptyList(),
        onUpload: (sent: Int) -> Unit = {},
    ): Post? = inApp {
        val body = createPostBody(
            text = text,
            familyId = familyId,
            photos = photos,
            resumable = resumable,
            scope = scope,
            onUpload = onUpload,
        ) { body -> api.createPost(body) }
        // Пост, созданный до смены аккаунта, новому пользователю не принадлежит.
        if (body.generation != generation) throw CancellationException("Account changed")
        val created = body.mutate { Post.fromJson(it) }
        // Пост попадает в ленту из ответа; вставка с dedup по id.
        if (created != null && _state.value.posts.none { it.id == created.id }) {
            _state.update { it.copy(posts = FeedLogic.prepend(it.posts, created)) }
        }
        created
    }

    /**
     * Фото загружаются по очереди ([onUpload] — номер текущего), затем [send] получает тело поста.
     * Ответ помнит поколение аккаунта, в котором создание началось.
     */
    private suspend fun createPostBody(
        text: String,
        familyId: String?,
        photos: List<PreparedPhoto>,
        resumable: ResumableUploader?,
        scope: CoroutineScope,
        onUpload: (Int) -> Unit,
        send: suspend (JsonObject) -> JsonObject,
    ): CreatedPostBody {
        val gen = generation
        val media = photos.mapIndexed { i, p ->
            onUpload(i + 1)
            val part = MultipartBody.Part.createFormData("file", UPLOAD_NAME, p.file.asRequestBody(JPEG.toMediaType()))
            // Без resumable-загрузки фото уходит обычным multipart-запросом.
            val up = resumable?.upload(p.file, UPLOAD_NAME, JPEG) { api.upload(part) } ?: api.upload(part)
            buildJsonObject {
                put("kind", "image")
                put("url", up.str("url") ?: throw IOException("сервер не вернул адрес фото"))
                put("name", up.str("name") ?: UPLOAD_NAME)
                put("size", up.long_("size") ?: p.file.length())
                put("mime", up.str("mime") ?: JPEG)
                put("width", p.width)
                put("height", p.height)
            }
        }
        val body = buildJsonObject {
            put("text", text)
            if (familyId != null) put("familyId", familyId)
            put("visibility", if (familyId != null) "family" else "public")
            if (media.isNotEmpty()) put("media", JsonArray(media))
        }
        // Отправка — в области приложения, как и вся операция ленты.
        return CreatedPostBody(gen, scope.async { send(body) }.await())
    }

    /** Ответ создания поста и поколение аккаунта, в котором оно началось. */
    private class CreatedPostBody(val generation: Int, private val json: JsonObject) {
        /** Разобранный ответ; неразборный — null. */
        fun <T> mutate(parse: (JsonObject) -> T): T? = runCatching { parse(json) }.getOrNull()
    }

    /** Удаляет пост на сервере и из локальной ленты. */
    suspend fun deletePost(postId: String) {
        // Runs in the app scope so the local removal still happens after the server delete even if
        // the caller is cancelled.
        inApp {
            api.deletePost(postId)
            _state.update { it.copy(posts = FeedLogic.remove(it.posts, postId)) }
        }
    }

    /**
     * Like/unlike со счётчиком из ответа. [likesInFlight] не пускает второй запрос по тому же
     * посту; целевое состояние считается от свежего state после dedup.
     */
    suspend fun toggleLike(postId: String): Result<Unit> = inApp {
        // add() returns false while a request for this post is running; the repeated tap reports
        // success without a request.
        if (!likesInFlight.add(postId)) return@inApp Result.success(Unit)
        try {
            // Решение — от свежего состояния после dedup.
            val current = state.value.posts.firstOrNull { it.id == postId }
                ?: return@inApp Result.success(Unit)
            val optimistic = FeedLogic.toggledLike(current)
            // The optimistic value is shown before the network call.
            setReaction(postId, optimistic.myReaction, optimistic.reactionsCount)
            try {
                // Direction comes from the state before the toggle, not from the optimistic copy.
                val response = if (current.liked) {
                    api.unreact(postId)
                } else {
                    api.react(postId, buildJsonObject { put("type", "like") })
                }
                // The server count wins; the optimistic count is only a fallback when the response
                // has no "count".
                val serverCount = response.long("count")?.toInt() ?: optimistic.reactionsCount
                setReaction(postId, optimistic.myReaction, serverCount)
                Result.success(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Откат к состоянию до оптимистичного обновления.
                setReaction(postId, current.myReaction, current.reactionsCount)
                Result.failure(e)
            }
        } finally {
            // Runs on every exit, including early return and cancellation, so the post never stays
            // locked.
            likesInFlight.remove(postId)
        }
    }

    private fun setReaction(postId: String, reaction: String?, count: Int) {
        _state.update { s ->
            s.copy(posts = FeedLogic.update(s.posts, postId) {
                it.copy(reactionsCount = count, myReaction = reaction)
            })
        }
    }

    /**
     * Комментарии пишутся на диск в границе захваченного владельца: при смене сессии во время
     * запроса данные чужого аккаунта не пишутся. 401/403/404 чистят кэш комментариев поста.
     */
    suspend fun comments(postId: String): List<PostComment> {
        val captured = disk.captureOwner(tokens)
        // The owner is checked again after every network outcome, so a changed owner stops before
        // the disk is touched.
        captured.requireCurrent()
        val raw = try {
            api.comments(postId, captured.request)
        } catch (e: HttpException) {
            captured.requireCurrent()
            if (e.code() in listOf(401, 403, 404)) {
                disk.removeCaptured(commentsKey(postId), captured)
            }
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            captured.requireCurrent()
            throw e
        }
        captured.requireCurrent()
        disk.writeObjectsCaptured(commentsKey(postId), raw, captured)
        return captured.mutate { parseComments(raw) }
    }

    /** Комментарии из дискового кэша; null, если кэша нет. */
    suspend fun savedComments(postId: String): List<PostComment>? =
        disk.readObjects(commentsKey(postId))?.let(::parseComments)

    /**
     * A malformed comment is skipped instead of failing the whole list.
     */
    private fun parseComments(raw: List<JsonObject>): List<PostComment> =
        raw.mapNotNull { runCatching { PostComment.fromJson(it) }.getOrNull() }

    private fun commentsKey(postId: String) = "comments_$postId"

    /** Добавляет комментарий (или ответ на [parentId]) и увеличивает счётчик комментариев поста. */
    suspend fun addComment(postId: String, text: String, parentId: String? = null): PostComment =
        inApp {
            val gen = generation
            val comment = api.comment(
                postId,
                buildJsonObject {
                    put("text", text)
                    if (parentId != null) put("parentId", parentId)
                },
            ).let(PostComment::fromJson)
            if (gen != generation) throw CancellationException("Account changed")
            _state.update { s ->
                s.copy(posts = FeedLogic.update(s.posts, postId) {
                    // The local count is increased at once instead of waiting for a socket event
                    // or a refresh.
                    it.copy(commentsCount = it.commentsCount + 1)
                })
            }
            comment
        }

    /** Повтор той же реакции снимает её; иная — ставит. */
    suspend fun reactPost(post: Post, type: String) {
        // Only the server is called; local state changes through socket events or a refresh.
        if (post.myReaction == type) api.unreact(post.id)
        else api.react(post.id, buildJsonObject { put("type", type) })
    }

    /** Повтор той же реакции на комментарий снимает её; иная — ставит. */
    suspend fun reactComment(postId: String, comment: PostComment, type: String) {
        if (comment.myReaction == type) api.unreactComment(postId, comment.id)
        else api.reactComment(postId, comment.id, buildJsonObject { put("type", type) })
    }

    /** Удаляет комментарий на сервере. */
    suspend fun deleteComment(postId: String, commentId: String) {
        api.deleteComment(postId, commentId)
    }

    internal fun onSocketEvent(e: SocketEvent) {
        // A non-object payload gives null, and every branch then does nothing.
        val data = e.data as? JsonObject
        when (e.name) {
            // Сигнал об изменении комментариев поста.
            "channel:updated" ->
                data?.str("postId")?.let { _commentsChanged.tryEmit(it) }

            "post:reaction" -> {
                val id = data?.str("postId")
                // Long.toInt keeps only the low 32 bits of an oversized count.
                val count = data?.long("count")?.toInt()
                if (id != null && count != null) {
                    _state.update { s ->
                        s.copy(posts = FeedLogic.update(s.posts, id) {
                            it.copy(reactionsCount = count)
                        })
                    }
                }
            }

            "post:deleted" -> data?.str("postId")?.let { id ->
                _state.update { s -> s.copy(posts = FeedLogic.remove(s.posts, id)) }
            }

            // После переподключения — полный refresh.
            "socket:connected" -> requestRefresh()

            "notification" -> if (data?.str("type") == "comment") {
                data.str("postId")?.let { _commentsChanged.tryEmit(it) }
                requestRefresh()
            }

            "comment:new" -> {
                data?.str("postId")?.let { _commentsChanged.tryEmit(it) }
                requestRefresh()
            }

            // Прочие события постов и комментариев — общий refresh.
            else -> if (e.name.startsWith("post") || e.name.startsWith("comment")) requestRefresh()
        }
    }

    /** Socket-события просят refresh через дебаунс; до первой загрузки ленты — ничего. */
    private fun requestRefresh() {
        // Requests before the first load are dropped, not queued; the first load fetches the full
        // page anyway.
        if (_state.value.loaded) {
            // With a buffer of 1, a burst collapses into one pending item, and the 400 ms debounce
            // turns it into a single refresh.
            refreshRequests.tryEmit(Unit)
        }
    }

    /** Смена аккаунта: закрывает текущее поколение запросов и сбрасывает ленту. */
    private fun clear() {
        // Increased before the reset, so every request still in flight sees a different generation
        // and drops its result.
        generation += 1
        _state.value = FeedState()
    }

    /** Операции ленты выполняются в [scope] приложения и не отменяются вместе с вызывающим. */
    private suspend fun <T> inApp(block: suspend () -> T): T = scope.async {
        // Cancelling the caller cancels only await(); the block keeps running to completion in the
        // app scope.
        block()
    }.await()

    /**
     * Malformed posts are skipped, so one bad entry does not fail the page.
     */
    private fun parsePosts(raw: List<JsonObject>): List<Post> =
        raw.mapNotNull { obj -> runCatching { Post.fromJson(obj) }.getOrNull() }
}
