/*
 * Feeds recent chat messages into AutoDownloadQueue and keeps that queue tied to the signed-in
 * owner and session. recent() turns eligible attachments into requests whose checks re-verify the
 * session epoch, token, user, visibility stamp and chat state. start() tracks the route, re-offers
 * the backlog on changes, polls the owner every 500 ms, and invalidates on socket events. tokens
 * serves as the shared lock.
 */
package ru.garsario.garsario.feature.chats.ui.media.autodownload

import coil3.PlatformContext
import coil3.SingletonImageLoader
import dagger.Lazy
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.net.WindowsMediaNetwork
import ru.garsario.garsario.core.push.TargetVisibility
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.MediaPublication
import ru.garsario.garsario.feature.chats.ui.media.cache.ChatPlayerCache
import ru.garsario.garsario.feature.chats.ui.media.cache.publishPreparedImage
import ru.garsario.garsario.feature.chats.ui.media.cache.trustedAutoMediaUrl

@Singleton
class MediaAutoDownloader @Inject constructor(
    private val settings: AutoDownloadSettings,
    private val network: WindowsMediaNetwork,
    private val player: ChatPlayerCache,
    private val tokens: TokenStorage,
    private val auth: Lazy<AuthRepository>,
    private val chats: Lazy<ChatListRepository>,
    private val visibility: TargetVisibility,
    private val socket: SocketService,
    @ApplicationScope private val scope: CoroutineScope,
) {
    /**
     * Starts as UNKNOWN, for which maxBytes is null, so nothing is queued until network.observe()
     * reports a route.
     */
    private val route = MutableStateFlow(AutoNetwork.UNKNOWN)
    /**
     * monitor = tokens makes the queue lock the same lock used by recent(), the route collector
     * and publications. settings::publish adds the settings lock inside it.
     */
    private val queue = AutoDownloadQueue(
        scope, settings.config, route, ::download, monitor = tokens, policyPublication = settings::publish
    )
    private var started = false
    /**
     * Holds recently built requests that start()'s combine collector re-offers. It is guarded by
     * its own lock, not by tokens.
     */
    private val backlog = LinkedHashMap<String, AutoDownloadRequest>()
    /**
     * Null until the first alignment, so the first alignOwner call always invalidates the queue.
     */
    private var queuedOwner: Pair<String?, Long>? = null

    // Выход или смена аккаунта (владелец или эпоха сессии) сбрасывает очередь
    // и backlog предыдущего владельца.
    private fun alignOwner(current: Pair<String?, Long>) {
        // Pair equality compares both id and epoch, so a new session epoch for the same user also
        // resets the queue.
        if (queuedOwner != current) {
            queue.invalidate()
            synchronized(backlog) { backlog.clear() }
            queuedOwner = current
        }
    }

    fun start() {
        // Repeated calls do not launch the collectors again.
        if (started) return
        started = true
        scope.launch {
            // Route updates take the same lock as recent() and publication checks.
            network.observe().collect { synchronized(tokens) { route.value = it } }
        }
        scope.launch {
            // Re-offers every backlog request whenever the config or route emits, including the
            // first combined emission after both have a value.
            combine(settings.config, route) { _, _ -> Unit }.collect {
                // The backlog is copied under its lock and enqueued outside it. recent() takes
                // tokens before backlog, and enqueue takes tokens, so holding backlog here would
                // reverse that order.
                val pending = synchronized(backlog) { backlog.values.toList() }
                // Requests the queue already holds, or finished within five minutes, are refused
                // there as duplicates.
                pending.forEach(queue::enqueue)
            }
        }
        // Раз в 500 мс сверяет текущего владельца и эпоху сессии с поставленными в очередь.
        scope.launch {
            while (true) {
                synchronized(tokens) {
                    val current = auth.get().state.value.user
                    // A signed-out user gives (null, epoch), which differs from any queued owner
                    // and so clears the queue and backlog.
                    alignOwner(Pair(current?.id, tokens.sessionEpoch))
                }
                delay(500)
            }
        }
        scope.launch {
            // invalidate bumps the queue generation, so work already running also fails its next
            // currency check.
            socket.events.collect { event ->
                if (event.name in setOf(
                    "message:deleted", "message:edited", "chat:updated", "chat:deleted",
                    "family:updated", "family:member_removed", "unauthorized"
                )) {
                    // Изменения сообщений, чатов, семьи или потеря авторизации
                    // сбрасывают очередь и backlog.
                    queue.invalidate()
                    synchronized(backlog) { backlog.clear() }
                }
            }
        }
    }

    /** Ставит recent incoming + при includeOlderVoice более старые voices в authenticated owner queue. */
    fun recent(messages: List<ChatMessage>, includeOlderVoice: Boolean = false) = synchronized(tokens) {
        val user = auth.get().state.value.user ?: return@synchronized
        val owner = user.id ?: return@synchronized
        val profile = Pair(owner, tokens.sessionEpoch)
        alignOwner(profile)
        // The stamp is captured once. Any later stamp change makes every request from this call
        // obsolete.
        val access = visibility.stamp()
        // Only the newest 20 messages are used; with 25 messages, the 5 oldest are never examined.
        messages.asSequence()
            .sortedByDescending { it.createdAt }
            .take(RECENT_LIMIT)
            .forEach { message ->
                // Локальные сообщения и сообщения из отсутствующих или заблокированных чатов не скачиваются.
                if (message.isLocal) return@forEach
                val chat = chats.get().chat(message.chatId) ?: return@forEach
                if (chat.peerBlocked) return@forEach
                // Recent incoming means sent by someone else and measured against the wall clock
                // now. A message created 86,400,001 ms ago no longer qualifies.
                val recentIncoming = message.senderId != owner &&
                    message.createdAt.toEpochMilli() >= System.currentTimeMillis() - RECENT_MAX_AGE
                // The limit is applied before the kind filter, so unknown kinds still count toward
                // the 10.
                message.attachments.take(MAX_PER_MESSAGE).forEach { attachment ->
                    val kind = when (attachment.kind) {
                    "image" -> AutoMediaKind.PHOTO
                    "video" -> AutoMediaKind.VIDEO
                    "audio" -> AutoMediaKind.VOICE
                    "file" -> AutoMediaKind.FILE
                    else -> return@forEach
                    }
                    // Outgoing or older-than-24h attachments pass only when they are voice and
                    // includeOlderVoice is set.
                    if (!recentIncoming && (!includeOlderVoice || kind != AutoMediaKind.VOICE)) return@forEach
                    // An attachment whose URL mediaUrl cannot map to a value is skipped.
                    val url = AppConfig.mediaUrl(attachment.url) ?: return@forEach
                    // The returned value is unused. Only a null result, meaning an untrusted URL,
                    // skips the attachment.
                    trustedAutoMediaUrl(url) ?: return@forEach
                    val publication = MediaPublication { body ->
                        synchronized(tokens) {
                            // Re-checked under the tokens lock at publish time, so a logout,
                            // session epoch change, visibility change, block or chat clear after
                            // enqueueing makes the publication throw instead of writing.
                            if (!isRecentCurrent(profile.second, owner, access, message.chatId, message)) {
                                throw CancellationException("Obsolete media owner/access")
                            }
                            body()
                        }
                    }
                    // ownerKey holds both owner and epoch, so the same URL in a new session gets a
                    // fresh key in the queue.
                    val request = AutoDownloadRequest(
                        "$owner:${profile.second}", url, kind,
                        attachment.size, { isRecentCurrent(profile.second, owner, access, message.chatId, message) },
                        publication,
                    )
                    synchronized(backlog) {
                        backlog["$owner:${profile.second}:$url"] = request
                        // Insertion order makes the first key the oldest. Re-putting an existing
                        // owner:epoch:url key keeps its position, so at most 32 requests remain.
                        while (backlog.size > BACKLOG_LIMIT) backlog.remove(backlog.keys.first())
                    }
                    // If the queue refuses the request now, for example because it is full, the
                    // limit is off or the route is unknown, the backlog copy lets start() re-offer
                    // it later.
                    queue.enqueue(request)
                }
            }
    }

    /**
     * Returns true only while the epoch, a non-null access token, the user id and the visibility
     * stamp still match what recent() captured. The chat must also still exist and not be blocked.
     * Its clearedAt must be null or strictly before the message time, so a clear at that exact
     * instant makes the result false.
     */
    private fun isRecentCurrent(
        epoch: Long,
        owner: String,
        access: Long,
        chatId: String,
        message: ChatMessage,
    ): Boolean = tokens.sessionEpoch == epoch && tokens.accessToken() != null &&
        auth.get().state.value.user?.id == owner &&
        visibility.stamp() == access && chats.get().chat(chatId)?.let { chat ->
            !chat.peerBlocked && (chat.clearedAt == null || message.createdAt > chat.clearedAt)
        } == true

    private suspend fun download(
        request: AutoDownloadRequest, maxBytes: Long, isCurrent: () -> Boolean
    ) {
        // Runs the layers from the outside in: tokens lock, settings lock and policy check, queue
        // currency, owner and access check, then this isCurrent call, and finally body.
        val publication = MediaPublication { body ->
            request.publication.publish {
                // This is a second gate: the queue's own currency check runs inside the
                // owner/access check, and either one failing cancels the publication.
                if (!isCurrent()) throw CancellationException("Automatic media policy changed")
                body()
            }
        }
        val file = player.prefetch(
            request.url, maxBytes, request.declaredBytes, isCurrent, publication
        )
        if (request.kind == AutoMediaKind.PHOTO) {
            // Without a disk cache the prefetched photo is not published to the image cache.
            val cache = SingletonImageLoader.get(PlatformContext.INSTANCE).diskCache ?: return
            // The same layered publication guards the image cache write, so an obsolete photo does
            // not reach it either.
            publishPreparedImage(cache, file, request.url, publication)
        }
    }

    private companion object {
        const val RECENT_LIMIT = 20
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        const val RECENT_MAX_AGE = 24L * 60L * 60L * 1000L
        const val MAX_PER_MESSAGE = 10
        /**
         * Caps the backlog only. The queue keeps its own cap of 32 pending keys.
         */
        const val BACKLOG_LIMIT = 32
    }
}
