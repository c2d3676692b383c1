/*
 * Holds the state behind the channel screens: the channel list, one channel's detail, header,
 * posts and bots, and the actions that change them, including photo and video upload. Every public
 * action except clearToken runs through task, which allows one action at a time, sets busy and
 * records the error message. Each action captures the signed-in user id before its network call
 * and drops the result if the user changed meanwhile. A watcher in init cancels the running job
 * and resets to the initial state when the account changes. Screens read state, which hides
 * reported posts, and can listen to updates, a filtered and debounced stream of socket events.
 */
package ru.garsario.garsario.feature.channels

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import java.io.File
import java.io.IOException
import java.nio.file.Files
import javax.inject.Inject
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.HttpException
import ru.garsario.garsario.app.nav.ChannelRoute
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.runtime.ResumableUploader
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.feed.data.FeedApi
import ru.garsario.garsario.feature.feed.data.Post
import ru.garsario.garsario.feature.feed.data.PostPhotoPrep
import ru.garsario.garsario.feature.safety.data.ReportedContent
import ru.garsario.garsario.ui.platform.PickKind

class ChannelsViewModel @Inject constructor(
    private val api: ChannelsApi,
    internal val feed: FeedApi,
    private val photos: PostPhotoPrep,
    internal val auth: AuthRepository,
    socket: SocketService,
    reported: ReportedContent,
    internal val headers: ChannelHeaders,
    savedState: SavedStateHandle,
    private val resumable: ResumableUploader,
) : ViewModel() {

    /**
     * end is true when the last page came back shorter than its page size. newToken holds the
     * token returned by bot until clearToken clears it. busy is toggled only by task and by the
     * reset in init.
     */
    data class State(
        val channels: List<HeonChannel> = emptyList(),
        val channel: HeonChannel? = null,
        val header: ChannelHeader? = null,
        val posts: List<Post> = emptyList(),
        val bots: List<JsonObject> = emptyList(),
        val busy: Boolean = false,
        val error: String? = null,
        val end: Boolean = false,
        val newToken: String? = null,
    )

    /**
     * The header comes from ChannelHeaders using the route's channelId; runCatching turns a
     * missing or malformed route into a null header instead of a crash. The same value is reused
     * as the reset target when the account changes.
     */
    private val initial = State(
        header = runCatching { headers.get(savedState.toRoute<ChannelRoute>().channelId) }.getOrNull(),
    )
    /**
     * All writes go here; state is derived from it, so posts hidden by reports stay stored and
     * come back if their ids leave the hidden set.
     */
    internal val mutable = MutableStateFlow(initial)
    /**
     * Holds the most recently launched task so the account watcher can cancel it.
     */
    internal var taskJob: Job? = null
    /**
     * With posts a, b, c and hidden keys {b}, screens see a and c. WhileSubscribed keeps the
     * upstream alive for 5 s after the last collector leaves, and initial is the value shown
     * before the first emission.
     */
    val state: StateFlow<State> = combine(mutable, reported.keys) { value, hidden ->
        if (hidden.isEmpty()) value
        else value.copy(posts = value.posts.filterNot { it.id in hidden })
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), initial)

    /**
     * Bursts of matching events are collapsed by debounce: only an event followed by 400 ms of
     * quiet is emitted.
     */
    @OptIn(FlowPreview::class)
    val updates: Flow<SocketEvent> = socket.events.filter {
        // The three named events always pass; any other event passes only if its data object
        // carries a channelId or targetId string.
        when (it.name) {
            "socket:connected",
            "channel:updated",
            "channel:member-updated" -> true
            else -> {
                val data = it.data?.jsonObject
                listOf("channelId", "targetId")
                    .any { key -> data?.string(key) != null }
            }
        }
    }.debounce(400)

    init {
        // distinctUntilChanged ignores repeats of the same user, and drop(1) skips the user
        // present at subscription, so only a real switch, such as null to a user or one user to
        // another, triggers a reset.
        viewModelScope.launch {
            auth.state
                .map { it.user?.id }
                .distinctUntilChanged()
                .drop(1)
                .collect {
                    // Cancelling first keeps the old account's request from landing in the fresh
                    // state; initial also has busy false, which unblocks task.
                    taskJob?.cancel()
                    mutable.value = initial
                }
        }
    }

    private fun task(block: suspend () -> Unit) {
        // A call made while another action is running is ignored without any error, e.g. a like
        // tapped while the list loads does nothing.
        if (mutable.value.busy) return
        mutable.update { it.copy(busy = true, error = null) }
        // The account captured here stops a task begun for a previous user from writing an error
        // or clearing busy after the switch.
        val account = auth.state.value.user?.id
        taskJob = viewModelScope.launch {
            try {
                block()
            } catch (error: Throwable) {
                // isActive is false once the job was cancelled by the reset, so cancellation is
                // not shown as an error.
                if (isActive && account == auth.state.value.user?.id) {
                    mutable.update {
                        // Used when the exception has no message.
                        it.copy(error = error.message ?: "Не удалось выполнить действие")
                    }
                }
            } finally {
                if (account == auth.state.value.user?.id) {
                    mutable.update { it.copy(busy = false) }
                }
            }
        }
    }

    /**
     * A blank search is sent as null. With more, the cursor is the id of the last loaded channel;
     * otherwise no cursor is sent and the list is replaced. A page of 30 leaves end false, 12 sets
     * it true; when appending, distinctBy keeps the first copy of a repeated id.
     */
    fun list(search: String = "", more: Boolean = false) = task {
        val account = auth.state.value.user?.id
        val list = api.list(search.takeIf { it.isNotBlank() }, mutable.value.channels.lastOrNull()?.id?.takeIf { more })
        if (account != auth.state.value.user?.id) return@task
        // The raw objects are handed to headers with the account before parsing.
        list.forEach { headers.remember(account, it) }
        val parsed = list.map { HeonChannel.parse(it) }
        mutable.update { it.copy(channels = if (more) (it.channels + parsed).distinctBy(HeonChannel::id) else parsed, end = list.size < 30) }
    }

    fun create(name: String, slug: String, description: String, done: (String) -> Unit) = task {
        val account = auth.state.value.user?.id
        // Name and description are trimmed, the slug is sent as given, and done receives the id
        // parsed from the created channel.
        val item = api.create(buildJsonObject { put("name", name.trim()); put("slug", slug); put("description", description.trim()) })
        if (account != auth.state.value.user?.id) return@task
        headers.remember(account, item)
        done(HeonChannel.parse(item).id)
    }

    /**
     * Not wrapped in task, so other tasks (deletePost, settings, avatar, publish) can chain it. It
     * loads detail, then posts, then bots for owners, checking the account after each request.
     */
    internal suspend fun refresh(id: String) {
        val account = auth.state.value.user?.id
        val channel = try { api.detail(id) } catch (error: HttpException) {
            // On 401, 403 or 404 the cached header and detail are cleared; the error is rethrown
            // in every case so task records it, and other codes leave the state as it is.
            if (account == auth.state.value.user?.id && error.code() in setOf(401, 403, 404)) {
                headers.remove(id)
                mutable.update { it.copy(channel = null, header = null, posts = emptyList()) }
            }
            throw error
        }
        if (account != auth.state.value.user?.id) return
        headers.remember(account, channel)
        val item = HeonChannel.parse(channel)
        // Detail and header are published before posts load, so the header can show while posts
        // are pending.
        mutable.update { it.copy(channel = item, header = headers.get(id)) }
        val posts = api.posts(id).map(Post::fromJson)
        if (account != auth.state.value.user?.id) return
        // Posts are replaced wholesale; a first page under 20 marks the end.
        mutable.update { it.copy(channel = item, posts = posts, end = posts.size < 20) }
        if (item.owner) {
            val bots = api.bots(id)
            if (account == auth.state.value.user?.id) mutable.update { it.copy(bots = bots) }
        }
    }

    fun open(id: String) = task { refresh(id) }

    /**
     * Reloads only the channel detail and header, leaving posts alone. The result is dropped if
     * another channel is open by then or the parsed id differs from the requested one.
     */
    fun refreshWeather(id: String) = task {
        val account = auth.state.value.user?.id
        val raw = api.detail(id)
        if (account != auth.state.value.user?.id || mutable.value.channel?.id != id) return@task
        val channel = HeonChannel.parse(raw)
        if (channel.id != id) return@task
        headers.remember(account, raw)
        mutable.update { it.copy(channel = channel, header = headers.get(id)) }
    }

    fun more(id: String) = task {
        val account = auth.state.value.user?.id
        // The cursor is the createdAt of the last loaded post, or null when there are none, which
        // requests the first page.
        val posts = api.posts(id, mutable.value.posts.lastOrNull()?.createdAt?.toString()).map(Post::fromJson)
        if (account != auth.state.value.user?.id) return@task
        mutable.update { it.copy(posts = (it.posts + posts).distinctBy(Post::id), end = posts.size < 20) }
    }

    fun subscription(id: String) = task {
        val account = auth.state.value.user?.id
        // The choice follows the local state: unsubscribe only if the loaded channel is marked
        // subscribed, otherwise subscribe, including when no channel is loaded. The response
        // replaces the channel; header is left as is.
        val channel = if (mutable.value.channel?.subscribed == true) api.unsubscribe(id) else api.subscribe(id)
        if (account != auth.state.value.user?.id) return@task
        mutable.update { it.copy(channel = HeonChannel.parse(channel)) }
    }

    fun toggleMute(id: String) = task {
        val account = auth.state.value.user?.id
        // With no channel loaded there is nothing to flip, so the task ends quietly.
        val current = mutable.value.channel ?: return@task
        val next = !current.muted
        api.mute(id, buildJsonObject { put("muted", next) })
        if (account != auth.state.value.user?.id) return@task
        // The response body is not read; the local flag is set to the value that was sent.
        mutable.update { it.copy(channel = it.channel?.copy(muted = next)) }
    }

    fun like(id: String, post: Post) = task {
        val account = auth.state.value.user?.id
        // A liked post is unreacted, any other gets a like; the returned post replaces the one
        // with the same id, and nothing changes if it is no longer in the list.
        val updated = Post.fromJson(if (post.liked) feed.unreact(post.id) else feed.react(post.id, buildJsonObject { put("type", "like") }))
        if (account != auth.state.value.user?.id) return@task
        mutable.update { streamState ->
            streamState.copy(posts = streamState.posts.map {
                if (it.id == updated.id) updated else it
            })
        }
    }

    fun deletePost(id: String, postId: String) = task {
        feed.deletePost(postId)
        // A full refresh reloads posts and end after the deletion.
        refresh(id)
    }

    fun react(
        id: String,
        post: Post,
        type: String,
    ) = task {
        val account = auth.state.value.user?.id
        // Sending the type the user already chose removes the reaction; any other type is sent as
        // a new reaction.
        val updated = Post.fromJson(if (post.myReaction == type) feed.unreact(post.id) else feed.react(post.id, buildJsonObject { put("type", type) }))
        if (account != auth.state.value.user?.id) return@task
        mutable.update {
            it.copy(posts = it.posts.map { item ->
                if (item.id == updated.id) updated else item
            })
        }
    }

    fun settings(id: String, name: String, description: String, comments: Boolean, likes: Boolean, done: () -> Unit = {}) = task {
        val account = auth.state.value.user?.id
        // done runs only if both the save and the refresh succeed for the same account, since an
        // exception skips it.
        api.settings(id, buildJsonObject { put("name", name.trim()); put("description", description.trim()); put("commentsEnabled", comments); put("likesEnabled", likes) })
        if (account != auth.state.value.user?.id) return@task
        refresh(id)
        if (account == auth.state.value.user?.id) done()
    }

    fun deleteChannel(id: String, done: () -> Unit) = task {
        val current = mutable.value.channel
        // Non-owners return quietly and done is never called.
        if (current?.owner != true) return@task
        val account = auth.state.value.user?.id
        api.delete(id)
        if (account != auth.state.value.user?.id) return@task
        headers.remove(id)
        // Only the detail-related fields are cleared; the channel list keeps the deleted entry
        // until it is reloaded.
        mutable.update { it.copy(channel = null, header = null, posts = emptyList(), bots = emptyList(), newToken = null) }
        done()
    }

    fun avatar(id: String, file: File) = task {
        val current = mutable.value.channel
        if (current?.owner != true) return@task
        val account = auth.state.value.user?.id
        // The prepared copy is always uploaded as image/jpeg and is discarded in finally, even
        // after an early return or a failed upload.
        val prepared = photos.prepare(file)
        try {
            val uploaded = resumable.upload(
                file = prepared.file,
                name = prepared.file.name,
                mime = "image/jpeg",
            ) {
                feed.upload(
                    MultipartBody.Part.createFormData(
                        "file",
                        prepared.file.name,
                        prepared.file.asRequestBody("image/jpeg".toMediaType()),
                    ),
                )
            }
            if (account != auth.state.value.user?.id) return@task
            // An upload response without url becomes an IOException whose message task shows.
            val url = uploaded.string("url") ?: throw IOException("Фото не загружено")
            api.settings(id, buildJsonObject { put("avatarUrl", url) })
            if (account == auth.state.value.user?.id) refresh(id)
        } finally {
            photos.discard(listOf(prepared))
        }
    }

    fun bot(id: String, name: String) = task {
        val account = auth.state.value.user?.id
        val result = api.createBot(id, buildJsonObject { put("name", name.trim()) })
        if (account != auth.state.value.user?.id) return@task
        // The token is shown through newToken until clearToken, then the bot list is reloaded.
        mutable.update { it.copy(newToken = result.string("token")) }
        val bots = api.bots(id)
        if (account == auth.state.value.user?.id) mutable.update { it.copy(bots = bots) }
    }

    fun revoke(id: String, botId: String) = task {
        val account = auth.state.value.user?.id
        api.revokeBot(id, botId)
        if (account != auth.state.value.user?.id) return@task
        val bots = api.bots(id)
        if (account == auth.state.value.user?.id) mutable.update { it.copy(bots = bots) }
    }

    /**
     * Not run through task, so it works even while another action is busy.
     */
    fun clearToken() = mutable.update { it.copy(newToken = null) }

    fun publish(id: String, text: String, uris: List<File>, done: () -> Unit) = task {
        val account = auth.state.value.user?.id
        // More than 10 files fails before any upload; require's message becomes the shown error.
        require(uris.size <= 10) { "Можно прикрепить не больше 10 файлов" }
        // Files upload one by one in order; one failure aborts the publish, and files already
        // uploaded are not removed.
        val media = uris.map { upload(it) }
        if (account != auth.state.value.user?.id) return@task
        // Text is trimmed, and media is added only when at least one file was given.
        api.publish(id, buildJsonObject { put("text", text.trim()); if (media.isNotEmpty()) put("media", JsonArray(media)) })
        if (account != auth.state.value.user?.id) return@task
        refresh(id)
        if (account == auth.state.value.user?.id) done()
    }

    private suspend fun upload(file: File): JsonObject {
        if (!file.isFile) throw IOException("Файл недоступен")
        // Images are recognised by extension against PickKind.Images; a null list means no file
        // counts as an image.
        if (file.extension.lowercase() in PickKind.Images.extensions.orEmpty()) {
            val prepared = photos.prepare(file)
            try {
                val uploaded = resumable.upload(
                    file = prepared.file,
                    name = prepared.file.name,
                    mime = "image/jpeg",
                ) {
                    feed.upload(
                        MultipartBody.Part.createFormData(
                            "file",
                            prepared.file.name,
                            prepared.file.asRequestBody("image/jpeg".toMediaType()),
                        ),
                    )
                }
                // Width and height come from the prepared copy, not the source file.
                return buildJsonObject {
                    put("kind", "image")
                    put("url", uploaded.string("url") ?: error("Фото не загружено"))
                    put("width", prepared.width)
                    put("height", prepared.height)
                }
            } finally {
                photos.discard(listOf(prepared))
            }
        }
        // Anything neither image nor listed video extension is rejected.
        if (file.extension.lowercase() !in setOf("mp4", "mov", "webm", "mkv", "avi", "3gp")) {
            throw IOException("Выберите фото или видео")
        }
        // The limit is 25 × 1024 × 1024 = 26,214,400 bytes and applies to videos only.
        if (file.length() > 25 * 1024 * 1024) throw IOException("Видео не должно превышать 25 МБ")
        // A null or non-video probe result falls back to video/mp4; a probed video/ type is kept.
        val mime = Files.probeContentType(file.toPath())?.takeIf { it.startsWith("video/") } ?: "video/mp4"
        val uploaded = resumable.upload(
            file = file,
            name = file.name,
            mime = mime,
        ) {
            feed.upload(
                MultipartBody.Part.createFormData(
                    "file",
                    file.name,
                    file.asRequestBody(mime.toMediaType()),
                ),
            )
        }
        return buildJsonObject {
            put("kind", "video")
            put("url", uploaded.string("url") ?: error("Видео не загружено"))
            // Optional fields are copied only when the upload response contains them.
            listOf("thumbUrl", "width", "height", "durationMs").forEach { key ->
                uploaded[key]?.let { put(key, it) }
            }
        }
    }
}
