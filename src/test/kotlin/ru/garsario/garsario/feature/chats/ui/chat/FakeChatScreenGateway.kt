/*
 * Keeps the chat screen gateway's data in memory for the view model tests. A single message list
 * serves every chat. Socket events come from a shared flow that tests push into, and each action
 * the model takes is appended to `calls` as a short string that tests search. Tests set the public
 * vars (members, people, pins, presence, info, older pages, failing deletes) before or during a
 * test to choose what the next call returns. Reads go straight to the current values, so a change
 * to `store` shows at once in any open feed.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonArray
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
 * The chat screen's outside world in memory: a message store per chat, the chat list and a
 * socket, with every call the view model makes written down in [calls].
 */
class FakeChatScreenGateway(
    override val computation: CoroutineDispatcher,
    me: UserModel? = UserModel(id = "me", login = "me", firstName = "Ира"),
) : ChatScreenGateway {
    /**
     * Log entries have forms such as "read c1", "text <text> reply=<id>" or "delete <id>". Tests
     * match these exact strings.
     */
    val calls = mutableListOf<String>()
    /**
     * Holds the messages of all chats. `feed`, `countMessages`, `findMessage` and `targetMessage`
     * filter it by chat or id on each use.
     */
    val store = MutableStateFlow<List<ChatMessage>>(emptyList())
    val chatList = MutableStateFlow<List<ChatSummary>>(emptyList())
    /**
     * The buffer of 16 lets a test emit socket events without waiting on a slow collector.
     */
    val socket = MutableSharedFlow<SocketEvent>(extraBufferCapacity = 16)
    /**
     * Outgoing socket events in send order, kept apart from `calls` so tests can read their JSON.
     */
    val emitted = mutableListOf<Pair<String, JsonElement>>()
    /**
     * Fixed at 12:00 UTC: `nowMs` and the read state are measured from it.
     */
    var now: Instant = Instant.parse("2024-05-10T12:00:00Z")
    var members = ChatMembers(null, emptyList())
    var people: List<JsonObject> = emptyList()
    var serverPins: JsonElement? = null
    var presenceAnswer: JsonObject? = null
    var info: MessageInfo? = null
    /**
     * By default older history is empty and reports no more pages.
     */
    var older = OlderResult(0, hasMore = false)
    /**
     * Deleting an id in this set throws.
     */
    var failDelete = emptySet<String>()

    override val me: StateFlow<UserModel?> = MutableStateFlow(me)
    override val heritageUrl: StateFlow<String> = MutableStateFlow("")
    override val chats: Flow<List<ChatSummary>> = chatList
    override val socketEvents: Flow<SocketEvent> = socket
    /**
     * Always true, so `ensureSocket` has nothing to do.
     */
    override val socketConnected: Boolean = true
    override val sectionUnread: StateFlow<SectionUnread?> = MutableStateFlow(null)
    override val callSummary: StateFlow<CallSummary?> = MutableStateFlow(null)

    override fun nowMs(): Long = now.toEpochMilli()
    override fun zone(): ZoneId = ZoneOffset.UTC
    override fun playSound(sound: ChatSound) { calls += "sound $sound" }
    /**
     * Re-emits on every store change: this chat's messages, newest first, cut to `limit`.
     */
    override fun feed(chatId: String, limit: Int): Flow<List<ChatMessage>> =
        store.map { all -> all.filter { it.chatId == chatId }.sortedByDescending { it.createdAt }.take(limit) }
    override suspend fun countMessages(chatId: String): Int = store.value.count { it.chatId == chatId }
    override suspend fun findMessage(id: String): ChatMessage? = store.value.firstOrNull { it.id == id }
    /**
     * Always null, whatever the store holds.
     */
    override suspend fun oldestStoredAt(chatId: String): Instant? = null
    override suspend fun syncLatest(chatId: String): Boolean { calls += "sync $chatId"; return true }
    /**
     * Ignores `isCurrent`. It returns true only when the id is already in the store, and logs
     * every lookup.
     */
    override suspend fun targetMessage(chatId: String, messageId: String, isCurrent: () -> Boolean): Boolean {
        calls += "target $messageId"
        return store.value.any { it.id == messageId }
    }
    override suspend fun loadOlder(chatId: String): OlderResult { calls += "older $chatId"; return older }
    override suspend fun markRead(chatId: String) { calls += "read $chatId" }
    /**
     * Always one minute before `now`, so any message of mine from before 11:59 reads as read.
     */
    override suspend fun readState(chatId: String): ChatReadState? = ChatReadState(readAt = now.minusSeconds(60))
    override suspend fun messageInfo(chatId: String, messageId: String): MessageInfo? = info
    override suspend fun editMessage(chatId: String, messageId: String, text: String) { calls += "edit $messageId $text" }
    /**
     * The check comes before logging, so a failed id never appears as "delete <id>" in `calls`.
     */
    override suspend fun deleteMessage(chatId: String, messageId: String) {
        if (messageId in failDelete) error("refused")
        calls += "delete $messageId"
    }
    override suspend fun react(chatId: String, messageId: String, emoji: String) { calls += "react $messageId $emoji" }
    override suspend fun enqueueText(chatId: String, text: String, replyTo: ChatMessage?) {
        calls += "text $text reply=${replyTo?.id}"
    }
    override suspend fun enqueueAttachments(chatId: String, attachments: List<Attachment>, replyTo: ChatMessage?) {
        calls += "media ${attachments.size} reply=${replyTo?.id}"
    }
    override fun retryPending(chatId: String) { calls += "retry $chatId" }
    override suspend fun dropPending(messageId: String) { calls += "drop $messageId" }
    override suspend fun forward(targetChatId: String, message: ChatMessage) { calls += "forward ${message.id} to $targetChatId" }
    /**
     * Looked up in the current chat list, so a test can change the list before opening a model.
     */
    override fun chat(chatId: String): ChatSummary? = chatList.value.firstOrNull { it.id == chatId }
    override suspend fun setPinned(chatId: String, pinned: Boolean) { calls += "pinned $pinned" }
    override suspend fun setMuted(chatId: String, muted: Boolean) { calls += "muted $muted" }
    override suspend fun setBlocked(peerId: String, blocked: Boolean) { calls += "blocked $peerId $blocked" }
    /**
     * Returns an id built from the user id and logs nothing.
     */
    override suspend fun createDirect(userId: String): String = "direct-$userId"
    override suspend fun addMembers(chatId: String, userIds: List<String>) { calls += "add $userIds" }
    override fun chatOpened(chatId: String) { calls += "opened $chatId" }
    override fun chatClosed(chatId: String) { calls += "closed $chatId" }
    override suspend fun mentionMembers(chatId: String): ChatMembers = members
    override fun ensureSocket() = Unit
    override fun emit(event: String, data: JsonElement) { emitted += event to data }
    override suspend fun refreshSections() = Unit
    override suspend fun pins(chatId: String): JsonElement? = serverPins
    override suspend fun presence(userId: String): JsonObject? = presenceAnswer
    /**
     * Logs the message and hours, then returns the current server pins, or an empty array when
     * none are set.
     */
    override suspend fun pinMessage(chatId: String, messageId: String, hours: Int): JsonElement? {
        calls += "pin $messageId $hours"
        return serverPins ?: JsonArray(emptyList())
    }
    override fun setActiveFamily(familyId: String?) = Unit
    override fun startCall(chatId: String, title: String, video: Boolean, direct: Boolean) {
        calls += "call $chatId video=$video direct=$direct"
    }
    override fun startSelectedCall(chatId: String, title: String, video: Boolean, userIds: List<String>) {
        calls += "call $chatId $userIds"
    }
    override suspend fun publishAnnouncement(text: String) { calls += "announce $text" }
    override suspend fun publicProfile(userId: String): JsonObject? = null
    /**
     * Returns the same people for any query; the model does any filtering by query or membership.
     */
    override suspend fun searchPeople(query: String): List<JsonObject> = people
}
