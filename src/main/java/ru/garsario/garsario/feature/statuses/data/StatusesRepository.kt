/*
 * Repository for stories that loads contact or public feed pages, an author's stories, comments
 * and likes through StatusesApi, and uploads and publishes stories. Responses are checked through
 * StoryContract before they are returned. The generation counter and publicScope let feed() drop a
 * page that arrives after reset() or a scope change. nextCursor and authorComplete keep the paging
 * result of the last feed and author fetch.
 */
package ru.garsario.garsario.feature.statuses.data

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.core.runtime.ResumableUploader

@Singleton
class StatusesRepository @Inject constructor(
    private val api: StatusesApi,
    private val disk: JsonDiskCache = JsonDiskCache.disabled(),
    private val resumable: ResumableUploader? = null,
) {
    /** Курсор следующей страницы — держим в репозитории. */
    @Volatile var nextCursor: String? = null
        private set

    @Volatile var authorComplete: Boolean = false
        private set

    /** false — контактный фид (по умолчанию), true — публичный фид. */
    @Volatile var publicScope: Boolean = false

    @Volatile var publishAudience: String = "contacts"

    /**
     * Incremented only by reset(); feed() compares its snapshot before and after the request to
     * detect a reset in between.
     */
    private val generation = AtomicLong()

    fun reset() {
        // Bumping the generation first makes any feed() already in flight discard its page instead
        // of writing nextCursor after the reset.
        generation.incrementAndGet()
        nextCursor = null
        publicScope = false
        publishAudience = "contacts"
    }

    /**
     * audience=contacts дополнительно проверяет источник story-контактов.
     */
    suspend fun checkAudience(audience: String, session: RequestSessionEpoch? = null) {
        // Any other audience fails with IllegalArgumentException before a network call is made.
        require(audience == "contacts" || audience == "public")
        val raw = api.capabilities(session)
        // A malformed capabilities response is reported as StoryProtectionUnavailable, not as a
        // parse error.
        try { StoryContract.capabilities(raw) } catch (_: IllegalArgumentException) { throw StoryProtectionUnavailable() }
        // The public audience needs only the capabilities check, while contacts also validates the
        // contact source through requireStoryContacts.
        if (audience != "contacts") return
        requireStoryContacts(api.contactSource(session))
    }

    /** Подписка по умолчанию: контактный фид. */
    suspend fun feed(cursor: String? = null, limit: Int = FEED_PAGE): List<StatusItem> {
        val rev = generation.get()
        // The scope is read once, so the request and the later staleness check use the same value.
        val scope = publicScope
        val data = api.feed(cursor, limit, if (scope) "public" else "contacts")
        val page = StoryContract.page(data, limit)
        // Страница, пришедшая после reset() или смены scope, отбрасывается.
        if (rev != generation.get() || scope != publicScope) throw CancellationException("Retired stories page")
        nextCursor = page.next
        return page.items
    }

    suspend fun savedFeed(): List<StatusItem>? = null

    /** Fetches the first page of the current scope again; a failed fetch is left for the next one. */
    suspend fun refresh() {
        // Cancellation is rethrown so coroutine cancellation, including feed()'s retired-page
        // exception, still propagates.
        try { feed() } catch (ce: CancellationException) { throw ce } catch (_: Exception) {}
    }

    /** Лента конкретного автора. Без кеша — всегда fresh. */
    suspend fun byAuthor(authorId: String): List<StatusItem> = authorStatuses(authorId).items

    data class Author(val items: List<StatusItem>, val complete: Boolean)

    /**
     * Pages of up to 30 items are requested until the server returns no cursor or at least 100
     * items are collected. For example, four full pages give 120 items and stop the loop.
     */
    suspend fun authorStatuses(authorId: String): Author {
        StoryContract.id(authorId)
        val accepted = ArrayList<StatusItem>()
        var cursor: String? = null
        val seen = linkedSetOf<String>()
        complete@while (accepted.size < 100) {
            val page = StoryContract.page(api.byAuthor(authorId, cursor), 30)
            // Every item must belong to the requested author, otherwise the whole fetch fails.
            require(page.items.all { it.author.id == authorId })
            accepted += page.items
            cursor = page.next
            // A repeated cursor would loop forever, so it aborts the fetch.
            if (cursor != null && !seen.add(cursor)) throw IllegalArgumentException("Repeated story cursor")
            if (cursor == null) break@complete
        }
        /**
         * The result is complete only if paging ended by itself within 100 items. Four pages of 30
         * ending with a null cursor give 120 items, so complete is false.
         */
        val complete = cursor == null && accepted.size <= 100
        authorComplete = complete
        /**
         * Duplicates are dropped by id before truncating to 100, keeping the first occurrence.
         */
        return Author(accepted.distinctBy { it.id }.take(100), complete)
    }

    suspend fun uploadFile(
        file: File,
        fileName: String,
        mime: String,
        session: RequestSessionEpoch? = null,
    ): String {
        val part = MultipartBody.Part.createFormData(
            name = "file",
            filename = fileName,
            body = file.asRequestBody(mime.toMediaTypeOrNull()),
        )
        // Checked before the network call, so empty files and files above MAX_UPLOAD_BYTES are
        // rejected; a missing file has length 0 and fails too.
        require(file.length() in 1..MAX_UPLOAD_BYTES)
        return StoryContract.asset(api.upload(part, session))
    }

    suspend fun create(
        videoUrl: String,
        kind: String = "video",
        thumbUrl: String? = null,
        caption: String? = null,
        durationMs: Long? = null,
        width: Int? = null,
        height: Int? = null,
        audience: String = publishAudience,
        session: RequestSessionEpoch? = null,
    ): StatusItem {
        val body = StoryContract.create(videoUrl, kind, thumbUrl, caption, durationMs, audience)
        val response = api.create(body, session)
        // The publication response must pass the capabilities check and contain an "item" object,
        // otherwise the call throws.
        StoryContract.capabilities(response)
        return StoryContract.item(response["item"] as? JsonObject ?: error("Invalid story publication"))
    }

    suspend fun toggleLike(id: String): StatusLike {
        val data = api.like(id)
        val liked = data.flag("liked")
        // A missing likes count becomes 0.
        val likes = data.number("likes")?.toInt() ?: 0
        return StatusLike(liked, likes)
    }

    suspend fun view(id: String) {
        // Viewing is best effort: failures are ignored but cancellation propagates.
        try { api.view(id) } catch (ce: CancellationException) { throw ce } catch (_: Exception) {}
    }

    suspend fun comments(id: String): List<StatusComment> =
        api.comments(id).map(StatusComment::fromJson)

    suspend fun savedComments(id: String): List<StatusComment>? = null

    private fun commentsKey(id: String) = "status_comments_${id}"

    suspend fun addComment(id: String, text: String): StatusComment {
        val body = buildJsonObject { put("text", text) }
        return StatusComment.fromJson(api.addComment(id, body))
    }

    suspend fun remove(id: String) { api.remove(id) }
    suspend fun removeComment(commentId: String) { api.removeComment(commentId) }

    companion object {
        const val FEED_PAGE = 10
        /**
         * 28 MiB, that is 29,360,128 bytes.
         */
        const val MAX_UPLOAD_BYTES = 28L * 1024L * 1024L
        private const val DISK_FEED = "statuses_feed"

        /**
         * Null optional fields are left out of the JSON. The caption is trimmed and dropped when
         * blank, so "  hi " is sent as "hi" and "   " is omitted.
         */
        fun createBody(
            videoUrl: String, kind: String,
            thumbUrl: String?, caption: String?,
            durationMs: Long?, width: Int?, height: Int?,
        ) = buildJsonObject {
            put("kind", kind)
            put("videoUrl", videoUrl)
            thumbUrl?.let { put("thumbUrl", it) }
            caption?.trim()?.takeIf { it.isNotEmpty() }?.let { put("caption", it) }
            durationMs?.let { put("durationMs", it) }
            width?.let { put("width", it) }
            height?.let { put("height", it) }
        }
    }
}
