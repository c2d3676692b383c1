package ru.garsario.garsario.feature.chats.data

import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.di.ApplicationScope
import ru.garsario.garsario.core.net.ConnectivityStatus
import ru.garsario.garsario.core.push.AppVisibility
import ru.garsario.garsario.core.push.TargetVisibility
import ru.garsario.garsario.core.push.targetHint
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.feature.auth.data.AccountEnd
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus

@Singleton
class ChatInbox @Inject constructor(
    private val messages: MessagesRepository,
    private val chats: ChatListRepository,
    private val auth: AuthRepository,
    private val tokens: TokenStorage,
    private val visibility: AppVisibility,
    private val invalidations: TargetVisibility,
    private val socket: SocketService,
    private val connectivity: ConnectivityStatus,
    private val openChats: OpenChats,
    @ApplicationScope private val scope: CoroutineScope,
) {
    private val lane = WindowPreloadLane(scope)
    private var started = false
    private var connection = 0L

    fun start() {
        if (started) return
        started = true
        // UNDISPATCHED subscribes each collector before start() returns, so emissions made right
        // after start are not missed.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { chats.current.collect { if (visibility.isForeground()) warm(it) } }
        scope.launch(start = CoroutineStart.UNDISPATCHED) { visibility.foreground.collect { if (it) warm(chats.current.value) } }
        scope.launch(start = CoroutineStart.UNDISPATCHED) { auth.state.collect { if (it.status == AuthStatus.Authenticated && visibility.isForeground()) warm(chats.current.value) } }
        // collectLatest cancels a running polling loop whenever the fallback flag, foreground state
        // or auth state changes, and starts a new one only while the fallback flag is true.
        scope.launch { combine(connectivity.httpsFallbackAvailable, visibility.foreground, auth.state) { fallback, _, _ -> fallback }.collectLatest { if (it) syncWhileSocketUnavailable() } }
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            socket.events.collect { ev ->
                if (ev.name == "socket:connected") {
                    // The counter is part of every fingerprint, so after a reconnect the same chat
                    // state yields a new request key.
                    connection += 1
                    if (visibility.isForeground()) warm(chats.current.value)
                } else if (ev.name in setOf("message:new", "notification", "notification:new")) {
                    // Events from an earlier session epoch are dropped.
                    if (ev.originEpoch != tokens.sessionEpoch) return@collect
                    val obj = ev.data as? JsonObject ?: return@collect
                    // The payload may be wrapped in a "data" object or arrive flat.
                    val data = (obj["data"] as? JsonObject) ?: obj
                    val chatId = data.string("chatId") ?: return@collect
                    val messageId = data.string("id") ?: data.string("messageId").orEmpty()
                    request(chatId, "event:$connection:$messageId")
                }
            }
        }
    }

    // Polls chats over HTTPS while the fallback is available, the app is in the foreground and the session is unchanged.
    private suspend fun syncWhileSocketUnavailable() {
        // If no session can be captured, polling waits for the next fallback, foreground or auth state emission.
        val snapshot = runCatching { auth.captureProfileSession() }.getOrNull() ?: return
        val epoch = tokens.sessionEpoch
        while (syncWhileSocketUnavailableCurrent(epoch, snapshot)) {
            try {
                withTimeoutOrNull(12_000) {
                    val converged = chats.refresh { syncWhileSocketUnavailableCurrent(epoch, snapshot) }
                    // Without a converged list, preloads are skipped this round, but the loop
                    // still waits and retries.
                    if (!converged) return@withTimeoutOrNull
                    // The open chat goes first, then the four most recent; after distinct, at most
                    // four chats are preloaded.
                    val candidates = listOfNotNull(openChats.current) + chats.current.value.sortedByDescending { it.lastAt }.take(4).map { it.id }
                    for (chatId in candidates.distinct().take(4)) {
                        if (!syncWhileSocketUnavailableCurrent(epoch, snapshot)) break
                        val generation = invalidations.stamp()
                        withTimeoutOrNull(3_000) {
                            try {
                                messages.preloadLatest(chatId) {
                                    syncWhileSocketUnavailableCurrent(epoch, snapshot) && invalidations.stamp() == generation
                                }
                            } catch (e: CancellationException) {
                                // ensureActive rethrows only if this loop itself was cancelled; a
                                // timeout or inner cancellation just moves to the next chat.
                                currentCoroutineContext().ensureActive()
                            } catch (e: Exception) {
                                // A failed preload is skipped; the next round retries it.
                            }
                        }
                    }
                }
            } catch (e: CancellationException) {
                currentCoroutineContext().ensureActive()
            }
            // Checked before the 20-second delay so a lost condition ends the loop at once.
            if (!syncWhileSocketUnavailableCurrent(epoch, snapshot)) return
            delay(20_000)
        }
    }

    /**
     * A throwing session check counts as a changed account.
     */
    private fun syncWhileSocketUnavailableCurrent(epoch: Long, snapshot: AccountEnd): Boolean =
        connectivity.httpsFallbackAvailable.value &&
            visibility.isForeground() &&
            tokens.sessionEpoch == epoch &&
            runCatching { auth.checkProfileSession(snapshot) }.isSuccess

    private fun warm(rows: List<ChatSummary>) {
        rows.sortedByDescending { it.lastAt }.take(8).forEach { row ->
            request(
                row.id,
                "summary:$connection:${row.lastMessageId}:${row.lastAt}:${row.lastSenderId}:${row.lastText}:${row.lastKind}:${row.clearedAt}",
            )
        }
    }

    private fun request(chatId: String, fingerprint: String) {
        // Chats without a target hint are not preloaded.
        targetHint(chatId) ?: return
        val snapshot = runCatching { auth.captureProfileSession() }.getOrNull() ?: return
        val epoch = tokens.sessionEpoch
        val generation = invalidations.stamp()
        lane.submit("$epoch:$generation:$chatId:$fingerprint", { requestCurrent(epoch, generation, snapshot) }) {
            // A false result throws, so an incomplete window is reported as a failure to the lane.
            check(messages.preloadLatest(chatId) { requestCurrent(epoch, generation, snapshot) }) { "History window remains incomplete" }
        }
    }

    private fun requestCurrent(epoch: Long, generation: Long, snapshot: AccountEnd): Boolean =
        tokens.sessionEpoch == epoch &&
            invalidations.stamp() == generation &&
            runCatching { auth.checkProfileSession(snapshot) }.isSuccess

    /**
     * Only non-blank string values of at most 191 characters are accepted; numbers and other JSON
     * types give null.
     */
    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
            ?.takeIf { it.isNotBlank() && it.length <= 191 }
}
