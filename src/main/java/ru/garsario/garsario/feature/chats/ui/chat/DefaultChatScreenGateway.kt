/*
 * Implements ChatScreenGateway as one application-wide adapter that routes the chat screen's calls
 * to the message, chat-list, outbox, socket, call, user and settings services. Most members
 * forward directly. The real logic is in three places: the message feed, which joins stored rows
 * with contact names; the read-state loader; and the pin loaders. Those loaders take a snapshot of
 * the chat's summary and give the cache a check that clearedAt and peerBlocked still match that
 * snapshot. A chat with no summary in chatList yields null from these lookups instead of reaching
 * the caches or the API.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import java.time.Instant
import java.time.ZoneId
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.ActiveFamily
import ru.garsario.garsario.core.calls.CallApi
import ru.garsario.garsario.core.calls.CallSummary
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.push.TargetMessage
import ru.garsario.garsario.core.push.TargetResult
import ru.garsario.garsario.core.push.TargetVisibility
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.sound.ChatSound
import ru.garsario.garsario.core.sound.ChatSounds
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.UserModel
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatHeaderCache
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatMembers
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.ChatOutbox
import ru.garsario.garsario.feature.chats.data.ChatReadState
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.data.ChatsApi
import ru.garsario.garsario.feature.chats.data.MessageInfo
import ru.garsario.garsario.feature.chats.data.MessagesRepository
import ru.garsario.garsario.feature.chats.data.OlderResult
import ru.garsario.garsario.feature.chats.data.OpenChats
import ru.garsario.garsario.feature.chats.data.ReadStateCache
import ru.garsario.garsario.feature.chats.data.db.MessagesDao
import ru.garsario.garsario.feature.chats.data.visiblePins
import ru.garsario.garsario.feature.contacts.data.ContactNames
import ru.garsario.garsario.feature.reads.data.ReadsRepository
import ru.garsario.garsario.feature.reads.data.SectionUnread
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository
import ru.garsario.garsario.feature.users.data.UsersRepository

/**
 * settings, auth and scope are plain constructor parameters, not fields. They are used only to
 * build the two eagerly shared StateFlows below, which keep collecting for as long as the
 * application scope lives.
 */
@Singleton
class DefaultChatScreenGateway @Inject constructor(
    private val mentions: MentionsLoader,
    private val targets: TargetMessage,
    private val quoteVisibility: TargetVisibility,
    private val messages: MessagesRepository,
    private val readCache: ReadStateCache,
    private val headerCache: ChatHeaderCache,
    private val messagesDao: MessagesDao,
    private val outbox: ChatOutbox,
    private val chatList: ChatListRepository,
    private val chatsApi: ChatsApi,
    private val openChats: OpenChats,
    private val socket: SocketService,
    private val reads: ReadsRepository,
    private val activeFamily: ActiveFamily,
    private val calls: CallApi,
    private val users: UsersRepository,
    private val contactNames: ContactNames,
    private val chatSounds: ChatSounds,
    private val api: ChatScreenApi,
    settings: AppSettingsRepository,
    auth: AuthRepository,
    @ApplicationScope scope: CoroutineScope,
) : ChatScreenGateway {
    /**
     * Eager sharing, seeded with the user already in auth.state, means me.value is usable at once.
     * quoteAllowed depends on that, because it reads me.value synchronously.
     */
    override val me: StateFlow<UserModel?> = auth.state
        .map { it.user }
        .stateIn(scope, SharingStarted.Eagerly, auth.state.value.user)
    /**
     * CPU-bound work from callers runs on the shared default pool, not on the main thread.
     */
    override val computation: CoroutineDispatcher = Dispatchers.Default
    override fun mentionEpoch(): Long = mentions.epoch()
    override fun nowMs(): Long = System.currentTimeMillis()
    override fun zone(): ZoneId = ZoneId.systemDefault()
    override suspend fun mentionMembers(chatId: String): ChatMembers = mentions.load(chatId)
    override fun mentionName(id: String): String? = contactNames.name(id)
    override fun playSound(sound: ChatSound) = chatSounds.play(sound)
    /**
     * combine re-emits whenever either the stored rows or the contact-name map changes, so a
     * renamed contact updates already loaded messages. For example, a row with forwardedFrom "u1"
     * and names {u1 → "Mom"} is emitted with forwardedFrom "Mom". flowOn moves the repository flow
     * and the mapping onto Dispatchers.Default.
     */
    override fun feed(chatId: String, limit: Int): Flow<List<ChatMessage>> =
        combine(
            messages.feed(chatId, limit),
            contactNames.names,
        ) { rows, nicknames ->
            // Forwarded senders get their contact names where known.
            if (rows.forwardSenders().mapNotNull(nicknames::get).isEmpty()) rows
            else rows.withForwardSenderNicknamesByUserId(nicknames)
        }.flowOn(Dispatchers.Default)
    override suspend fun countMessages(chatId: String): Int? = messages.count(chatId)
    override suspend fun findMessage(id: String): ChatMessage? = messages.get(id)
    override suspend fun quoteSource(chatId: String, id: String): ChatMessage? =
        messages.quoteSource(chatId, id)
    override fun quoteVisibility(): Long = quoteVisibility.stamp()
    /**
     * This is a cheap local check: it needs a signed-in user, a chat known to chatList and a
     * non-blank id. It does not look up whether the message itself exists.
     */
    override fun quoteAllowed(chatId: String, messageId: String): Boolean =
        me.value != null && chatList.chat(chatId) != null && messageId.isNotBlank()
    override val quoteInvalidations: Flow<Unit> get() = messages.quoteInvalidations()
    /**
     * The DAO returns epoch milliseconds, which are converted to an Instant; a null result passes
     * through as null.
     */
    override suspend fun oldestStoredAt(chatId: String): Instant? =
        messagesDao.oldestServerAt(chatId)?.let(Instant::ofEpochMilli)
    override suspend fun syncLatest(chatId: String): Boolean = messages.syncLatest(chatId)
    override fun hasCompleteWindow(chatId: String): Boolean = messages.hasCompleteWindow(chatId)
    /**
     * Only TargetResult.STORED counts as success; every other result of the preload becomes false.
     * isCurrent is handed on so the preload can notice when the caller no longer cares.
     */
    override suspend fun targetMessage(
        chatId: String,
        messageId: String,
        isCurrent: () -> Boolean,
    ): Boolean = targets.preload(chatId, messageId, isCurrent) == TargetResult.STORED
    override suspend fun loadOlder(chatId: String): OlderResult = messages.loadOlder(chatId)
    override suspend fun markRead(chatId: String) = messages.markRead(chatId)
    override suspend fun markVisibleRead(chatId: String, isCurrent: () -> Boolean) =
        chatList.markRead(chatId, isCurrent)
    /**
     * The summary is read once here. The cache check then compares the live summary against this
     * snapshot, not against whatever the state was when the cache entry was written.
     */
    override suspend fun readState(chatId: String): ChatReadState? {
        val summary = chatList.chat(chatId) ?: return null
        // The loaded state is only kept while the chat's clear point and block state are unchanged.
        return readCache.load(chatId, {
            // If the chat has vanished from chatList since the snapshot, the check yields false,
            // just as a changed clear point or block state does.
            chatList.chat(chatId)
                ?.let { it.clearedAt == summary.clearedAt && it.peerBlocked == summary.peerBlocked }
                ?: false
        }) {
            messages.readState(chatId)
        }
    }
    /**
     * Returns null for a chat that chatList no longer knows, even if readCache still holds an
     * entry for it.
     */
    override fun cachedReadState(chatId: String): ChatReadState? =
        chatList.chat(chatId)?.let { readCache.get(chatId) }
    override suspend fun messageInfo(chatId: String, messageId: String): MessageInfo? =
        messages.messageInfo(chatId, messageId)
    override suspend fun editMessage(chatId: String, messageId: String, text: String) {
        messages.edit(chatId, messageId, text)
    }
    override suspend fun deleteMessage(chatId: String, messageId: String) =
        messages.delete(chatId, messageId)
    override suspend fun react(chatId: String, messageId: String, emoji: String) =
        messages.react(chatId, messageId, emoji)
    override suspend fun enqueueText(chatId: String, text: String, replyTo: ChatMessage?) {
        outbox.enqueueText(chatId, text, replyTo)
    }
    /**
     * The outbox admission happens right away and without suspending. The message is only
     * committed when the caller runs the returned suspend lambda, so preparing and committing are
     * two separate steps the caller must both perform.
     */
    override fun prepareText(
        chatId: String,
        text: String,
        replyTo: ChatMessage?,
    ): suspend () -> Unit {
        val admission = outbox.prepareText(chatId, text, replyTo)
        return { commitTextAdmission(admission) }
    }
    /**
     * Plain attachments go into the same outbox path as media, with a null caption.
     */
    override suspend fun enqueueAttachments(
        chatId: String,
        attachments: List<Attachment>,
        replyTo: ChatMessage?,
    ) {
        outbox.enqueueAttachments(chatId, attachments, null, replyTo)
    }
    /**
     * Unlike enqueueAttachments, this passes the optional caption text along with the files.
     */
    override suspend fun enqueueMedia(
        chatId: String,
        attachments: List<Attachment>,
        text: String?,
        replyTo: ChatMessage?,
    ) {
        outbox.enqueueAttachments(chatId, attachments, text, replyTo)
    }
    /**
     * retryPending and resumePending differ only in the flag passed to outbox.retry.
     */
    override fun retryPending(chatId: String) = outbox.retry(chatId, true)
    override fun resumePending(chatId: String) = outbox.retry(chatId, false)
    override suspend fun dropPending(messageId: String) = outbox.dropPending(messageId)
    override suspend fun forward(targetChatId: String, message: ChatMessage) {
        outbox.forward(targetChatId, message)
    }

    override val chats: Flow<List<ChatSummary>> = chatList.chats
    override fun chat(chatId: String): ChatSummary? = chatList.chat(chatId)
    override suspend fun setPinned(chatId: String, pinned: Boolean) = chatList.setPinned(chatId, pinned)
    override suspend fun setMuted(chatId: String, muted: Boolean) = chatList.setMuted(chatId, muted)
    override suspend fun setBlocked(peerId: String, blocked: Boolean) = chatList.setBlocked(peerId, blocked)
    /**
     * The new chat's id is read from the "id" field of the response. If that field is missing or
     * is not a JSON primitive, this throws IllegalStateException and no id is returned.
     */
    override suspend fun createDirect(userId: String): String =
        (chatList.createDirect(userId)["id"] as? JsonPrimitive)?.content
            ?: error("сервер не вернул чат")

    /**
     * The request body has the form {"memberIds": ["a", "b"]}. A refresh of the chat list is
     * requested only after the API call returns; if the call throws, no refresh is requested.
     */
    override suspend fun addMembers(chatId: String, userIds: List<String>) {
        chatsApi.addMembers(
            chatId,
            buildJsonObject {
                put(
                    "memberIds",
                    JsonArray(userIds.map(::JsonPrimitive)),
                )
            },
        )
        chatList.requestRefresh()
    }

    override fun chatOpened(chatId: String) = openChats.opened(chatId)
    override fun chatClosed(chatId: String) = openChats.closed(chatId)
    override val socketEvents: Flow<SocketEvent> = socket.events
    /**
     * This is a getter, so every read asks the socket service again instead of returning a stored
     * value.
     */
    override val socketConnected: Boolean get() = socket.isConnected()
    override fun ensureSocket() = socket.ensureConnected()
    override fun emit(event: String, data: JsonElement) = socket.emit(event, data)

    override val sectionUnread: StateFlow<SectionUnread> = reads.unread
    override suspend fun refreshSections() = reads.refresh()
    override fun setActiveFamily(familyId: String?) = activeFamily.set(familyId)

    override val callSummary: StateFlow<CallSummary> = calls.summary
    override fun startCall(chatId: String, title: String, video: Boolean, direct: Boolean) =
        calls.startCall(chatId, title, video, direct)

    override fun startSelectedCall(
        chatId: String,
        title: String,
        video: Boolean,
        userIds: List<String>,
    ) = calls.startSelectedCall(chatId, title, video, userIds)

    override suspend fun publicProfile(userId: String): JsonObject? = users.publicProfile(userId)
    override suspend fun searchPeople(query: String): List<JsonObject>? = users.searchUsers(query)
    override suspend fun publishAnnouncement(text: String) {
        api.createAnnouncement(buildJsonObject { put("text", text) })
    }
    /**
     * A missing image URL is mapped to an empty string, so collectors and value readers never see
     * null.
     */
    override val heritageUrl: StateFlow<String> = settings.state
        .map { it.heritageImageUrl.orEmpty() }
        .stateIn(scope, SharingStarted.Eagerly, settings.state.value.heritageImageUrl.orEmpty())
    /**
     * The cache decides whether to reuse a stored presence or run the API call passed in as the
     * loader.
     */
    override suspend fun presence(userId: String): JsonObject? =
        headerCache.loadPresence(userId) { api.presence(userId) }
    /**
     * Pin loads are keyed by the chat's clearedAt and guarded by the same snapshot check as
     * readState. api.pins returns a list, which is wrapped in a JsonArray so that every pin loader
     * yields a JsonElement.
     */
    override suspend fun pins(chatId: String): JsonElement? {
        val summary = chatList.chat(chatId) ?: return null
        return headerCache.loadPins(
            chatId,
            summary.clearedAt,
            {
                chatList.chat(chatId)
                    ?.let { it.clearedAt == summary.clearedAt && it.peerBlocked == summary.peerBlocked }
                    ?: false
            },
        ) {
            JsonArray(api.pins(chatId))
        }
    }

    /**
     * The lookup uses the current clearedAt, so pins cached under an earlier clear point are not
     * returned by this call.
     */
    override fun cachedPins(chatId: String): JsonElement? =
        chatList.chat(chatId)?.let { summary ->
            headerCache.pins(chatId, summary.clearedAt)
        }

    /**
     * Does nothing for an unknown chat; otherwise stores only the pins visiblePins keeps for
     * the current clear point.
     */
    override fun rememberPins(chatId: String, pins: JsonElement) {
        val summary = chatList.chat(chatId) ?: return
        headerCache.putPins(
            chatId,
            pins.visiblePins(
                summary.clearedAt,
            ),
        )
    }

    /**
     * Any cached presence value that is not a JSON object is returned as null.
     */
    override fun cachedPresence(userId: String): JsonObject? =
        headerCache.presence(userId) as? JsonObject

    /**
     * The server is asked to pin for the given number of hours, as {"hours": hours}. The "pins"
     * field of its response becomes the loaded pin list, so a response without that field gives
     * the cache a null load. The mutation is routed through loadPins with the same snapshot check
     * as a plain pin load.
     */
    override suspend fun pinMessage(
        chatId: String,
        messageId: String,
        hours: Int,
    ): JsonElement? {
        val summary = chatList.chat(chatId) ?: return null
        return headerCache.loadPins(
            chatId,
            summary.clearedAt,
            {
                chatList.chat(chatId)
                    ?.let {
                        it.clearedAt == summary.clearedAt &&
                            it.peerBlocked == summary.peerBlocked
                    }
                    ?: false
            },
        ) {
            api.pin(
                chatId,
                messageId,
                buildJsonObject {
                    put("hours", hours)
                },
            )["pins"]
        }
    }
    /**
     * Mirrors pinMessage without a request body. The "pins" field of the unpin response is what
     * the cache receives, under the same clearedAt key and staleness check.
     */
    override suspend fun unpinMessage(chatId: String, messageId: String): JsonElement? {
        val summary = chatList.chat(chatId) ?: return null
        return headerCache.loadPins(
            chatId,
            summary.clearedAt,
            {
                chatList.chat(chatId)
                    ?.let {
                        it.clearedAt == summary.clearedAt &&
                            it.peerBlocked == summary.peerBlocked
                    }
                    ?: false
            },
        ) {
            api.unpin(chatId, messageId)["pins"]
        }
    }
}

/** The keys the forwarded messages name their original sender by. */
internal fun List<ChatMessage>.forwardSenders(): Set<String> = mapNotNullTo(LinkedHashSet()) { it.forwardedFrom }

/** Forwarded senders shown under the contact names the user gave them, where there is one. */
internal fun List<ChatMessage>.withForwardSenderNicknamesByUserId(nicknames: Map<String, String>): List<ChatMessage> =
    map { m -> m.forwardedFrom?.let(nicknames::get)?.let { m.copy(forwardedFrom = it) } ?: m }
