package ru.garsario.garsario.feature.chats.ui.chat

import java.time.Instant
import java.time.ZoneId

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import ru.garsario.garsario.core.calls.CallSummary
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.sound.ChatSound
import ru.garsario.garsario.feature.auth.data.UserModel
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatMembers
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.ChatReadState
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.data.MessageInfo
import ru.garsario.garsario.feature.chats.data.OlderResult
import ru.garsario.garsario.feature.reads.data.SectionUnread

/**
 * The dependencies the chat screen has onto the outside world, grouped under
 * one interface. Optional members have defaults so minimal implementations
 * only provide the required ones.
 */
interface ChatScreenGateway {
    val me: StateFlow<UserModel?>

    /** The current time in milliseconds. */
    fun nowMs(): Long

    /** The heritage link URL. */
    val heritageUrl: StateFlow<String>

    /** The time zone used for date calculations. */
    fun zone(): ZoneId

    /** Play a chat sound. No-op by default. */
    fun playSound(sound: ChatSound) {}

    /** The dispatcher for background computation. */
    val computation: CoroutineDispatcher

    /** The message timeline of [chatId] as a flow. */
    fun feed(chatId: String, limit: Int): Flow<List<ChatMessage>>

    /** How many messages the local store holds for [chatId]. */
    suspend fun countMessages(chatId: String): Int?

    /** One stored message by id, if present. */
    suspend fun findMessage(id: String): ChatMessage?

    /** Time of the oldest stored message of [chatId], if any. */
    suspend fun oldestStoredAt(chatId: String): Instant?

    /** Sync the newest messages of [chatId] with the server. */
    suspend fun syncLatest(chatId: String): Boolean

    /**
     * Defaults to false, so no window counts as complete unless an implementation says otherwise.
     */
    fun hasCompleteWindow(chatId: String): Boolean = false

    /** Source message of a quote; null by default. */
    suspend fun quoteSource(chatId: String, id: String): ChatMessage? = null

    fun quoteVisibility(): Long = 0

    /**
     * Defaults to false, so every quote is refused unless an implementation overrides this.
     */
    fun quoteAllowed(chatId: String, messageId: String): Boolean = false

    /** Emits when quotes need to be resolved again; empty by default. */
    val quoteInvalidations: Flow<Unit>
        get() = emptyFlow()

    /** Jump to a related message; false by default. */
    suspend fun targetMessage(
        chatId: String,
        messageId: String,
        isCurrent: () -> Boolean,
    ): Boolean = false

    /** Load the page before the current oldest message. */
    suspend fun loadOlder(chatId: String): OlderResult

    /** Persist the chat as read. */
    suspend fun markRead(chatId: String)

    /** Mark [chatId] read only while [isCurrent] holds. */
    suspend fun markVisibleRead(chatId: String, isCurrent: () -> Boolean) {
        // isCurrent is checked once, before the write. If it turns false while markRead is
        // running, the write still completes.
        if (isCurrent()) {
            markRead(chatId)
        }
    }

    /** The read state of one chat. */
    suspend fun readState(chatId: String): ChatReadState?
    fun cachedReadState(chatId: String): ChatReadState? = null

    /** Details of one message; null by default. */
    suspend fun messageInfo(chatId: String, messageId: String): MessageInfo? = null

    /**
     * Edit, delete and react have no defaults, unlike messageInfo, so every implementation must
     * provide them.
     */
    suspend fun editMessage(chatId: String, messageId: String, text: String)

    suspend fun deleteMessage(chatId: String, messageId: String)

    suspend fun react(chatId: String, messageId: String, emoji: String)

    /** Enqueue a text (optionally a reply) into the outbox. */
    suspend fun enqueueText(chatId: String, text: String, replyTo: ChatMessage?)

    /**
     * Returns a deferred send of a text; by default it just enqueues the text
     * when invoked.
     */
    fun prepareText(
        chatId: String,
        text: String,
        replyTo: ChatMessage?,
    ): suspend () -> Unit = { enqueueText(chatId, text, replyTo) }

    /** Enqueue a message with the given attachments. */
    suspend fun enqueueAttachments(
        chatId: String,
        attachments: List<Attachment>,
        replyTo: ChatMessage?,
    )

    /**
     * Enqueue media with an optional text. The default ignores [text] and
     * enqueues the attachments alone.
     */
    suspend fun enqueueMedia(
        chatId: String,
        attachments: List<Attachment>,
        text: String?,
        replyTo: ChatMessage?,
    ) {
        // Because the default forwards to enqueueAttachments, overriding that method alone also
        // changes this path.
        enqueueAttachments(chatId, attachments, replyTo)
    }

    /**
     * resumePending forwards here by default, so overriding this method also changes how pending
     * sends resume.
     */
    fun retryPending(chatId: String)

    /** Resume pending sends; retries them by default. */
    fun resumePending(chatId: String) = retryPending(chatId)

    /**
     * Only a message id is passed, so that id alone has to identify the pending send.
     */
    suspend fun dropPending(messageId: String)

    /** Forward a message to another chat. */
    suspend fun forward(
        targetChatId: String,
        message: ChatMessage,
    )

    val chats: Flow<List<ChatSummary>>

    /** One known chat by id. */
    fun chat(chatId: String): ChatSummary?

    suspend fun setPinned(
        chatId: String,
        pinned: Boolean,
    )

    suspend fun setMuted(
        chatId: String,
        muted: Boolean,
    )

    suspend fun setBlocked(
        peerId: String,
        blocked: Boolean,
    )

    suspend fun createDirect(userId: String): String

    suspend fun addMembers(
        chatId: String,
        userIds: List<String>,
    )

    fun chatOpened(chatId: String)

    fun chatClosed(chatId: String)

    val socketEvents: Flow<SocketEvent>

    /**
     * Unlike the other optional members, the default throws IllegalStateException instead of
     * returning null. Callers must catch it unless the implementation overrides this method.
     */
    suspend fun mentionMembers(chatId: String): ChatMembers {
        throw IllegalStateException("members unavailable")
    }

    /** Mention epoch; 0 by default. */
    fun mentionEpoch(): Long = 0

    /** Display name for a mention id, if known. */
    fun mentionName(id: String): String? = null
    /**
     * This is a plain property rather than a flow, so readers get the value at the moment of
     * reading. Changes are not pushed to them.
     */
    val socketConnected: Boolean

    fun ensureSocket()

    fun emit(
        event: String,
        data: JsonElement,
    )

    val sectionUnread: StateFlow<SectionUnread?>

    suspend fun refreshSections()

    /**
     * Optional actions. Defaults return null so implementations that do not
     * support them still satisfy the interface.
     */
    suspend fun pinMessage(
        chatId: String,
        messageId: String,
        hours: Int,
    ): JsonElement? = null

    suspend fun presence(userId: String): JsonObject? = null

    suspend fun pins(chatId: String): JsonElement? = null

    /** Cached pins of a chat, if any. */
    fun cachedPins(chatId: String): JsonElement? = null

    /** Cached presence of a user, if any. */
    fun cachedPresence(userId: String): JsonObject? = null

    /** Remember pins for a chat. */
    fun rememberPins(chatId: String, pins: JsonElement) = Unit

    /**
     * Defaults to null, matching pinMessage.
     */
    suspend fun unpinMessage(
        chatId: String,
        messageId: String,
    ): JsonElement? = null

    /** Set the active family. */
    fun setActiveFamily(familyId: String?)

    val callSummary: StateFlow<CallSummary?>

    fun startCall(
        chatId: String,
        title: String,
        video: Boolean,
        direct: Boolean,
    )

    /**
     * The default does nothing and does not fall back to startCall, so a selected call starts only
     * if an implementation overrides this.
     */
    fun startSelectedCall(
        chatId: String,
        title: String,
        video: Boolean,
        userIds: List<String>,
    ) = Unit

    suspend fun publishAnnouncement(text: String)

    suspend fun publicProfile(userId: String): JsonObject?

    suspend fun searchPeople(query: String): List<JsonObject>?

}
