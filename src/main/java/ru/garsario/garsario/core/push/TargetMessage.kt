/*
 * Stores one push-target message in the local database. preload checks the ids with targetHint,
 * and it captures the token snapshot, visibility stamp and cached user JSON together under the
 * TokenStorage lock. It then fetches through a TargetTransport on Dispatchers.IO, with a
 * CapturedCommit installed as context. The running map turns concurrent identical requests into
 * IN_FLIGHT. preloadCurrent rechecks intent, visibility, session epoch and access token around
 * every read, fetch and write, and any mismatch ends as STALE. The transaction replaces a matching
 * optimistic copy, records the history boundary and upserts the row.
 */
package ru.garsario.garsario.core.push

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.core.api.TokenSnapshot
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.core.storage.db.AppDatabase
import ru.garsario.garsario.core.storage.db.CapturedCommit
import ru.garsario.garsario.core.storage.db.withTransaction
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.HistoryBoundary
import ru.garsario.garsario.feature.chats.data.db.MessageRow
import ru.garsario.garsario.feature.chats.data.parseServerTime

// Returns the value only if it is safe to use as a single URL path segment.
fun targetHint(value: String?): String? = value?.takeIf {
    // Null for blank, padded or over-191-character values, and for any control character or slash.
    it.length in 1..191 && it == it.trim() && it != "." && it != ".." &&
        it.none { c -> c.isISOControl() || c == '/' || c == '\\' }
}

/**
 * Resolves a push target message that the local history does not hold: the one
 * message is fetched over the API and upserted into Room, so the navigation the
 * caller performs right after finds it like any stored message.
 *
 * Exactly one message by id, nothing paginated. A per-(epoch,chat,message)
 * in-flight guard makes repeated taps on the same push issue a single request.
 */
@Singleton
class TargetMessage internal constructor(
    private val tokens: TokenStorage,
    private val db: AppDatabase,
    private val transport: TargetTransport,
    private val boundary: HistoryBoundary? = null,
    /**
     * When present, a captured intent also checks that the foreground chat
     * visibility has not advanced since it was issued.
     */
    private val visibility: TargetVisibility? = null,
) {
    @Inject
    internal constructor(tokens: TokenStorage, db: AppDatabase, boundary: HistoryBoundary, visibility: TargetVisibility) :
        this(tokens, db, TargetHttp("https://api.example/api"), boundary, visibility)

    /**
     * Only whether a key is present matters. putIfAbsent claims a key atomically across threads.
     */
    private val running = ConcurrentHashMap<Pair<Long, Pair<String, String>>, Boolean>()

    /**
     * Fetches one target message and upserts it into Room. Failures map to a
     * [TargetResult] instead of throwing; cancellation is rethrown only while
     * the intent is still current.
     */
    internal suspend fun preload(chatId: String, messageId: String, ownsIntent: () -> Boolean = { true }): TargetResult {
        // Checked before any lock or I/O, so malformed ids return INVALID even without a session.
        if (targetHint(chatId) == null || targetHint(messageId) == null) return TargetResult.INVALID
        // A caller that already lost the intent gets STALE without touching storage.
        if (!ownsIntent()) return TargetResult.STALE
        // All three are read under one lock so they describe the same session.
        val (snapshot, stamp, cached) = synchronized(tokens) {
            // With no visibility, stamp is null and later checks compare null with null, so that
            // part always passes.
            Triple(tokens.snapshot(), visibility?.stamp(), tokens.cachedUserJson())
        }
        val token = snapshot.access?.takeIf { it.isNotBlank() } ?: return TargetResult.UNAUTHENTICATED
        // The account is the string id field of the cached user JSON. A non-object, a missing id,
        // a numeric id such as {"id":42}, or a parse error all give null.
        val account = cached?.let { raw ->
            runCatching {
                val element = xionJson.parseToJsonElement(raw)
                ((element as? JsonObject)?.get("id") as? JsonPrimitive)?.takeIf { it.isString }?.content
            }.getOrNull()
        }
        // This return guarantees a non-blank account whenever a boundary is later preserved.
        if (boundary != null && account.isNullOrBlank()) return TargetResult.UNAUTHENTICATED
        val commit = CapturedCommit(tokens, snapshot.epoch) {
            preloadCurrent(ownsIntent, stamp, snapshot)
        }
        // asContextElement sets the CapturedCommit.current thread-local whenever this coroutine
        // runs on a thread and restores it when the coroutine leaves.
        return withContext(Dispatchers.IO + CapturedCommit.current.asContextElement(commit)) {
        // Example: epoch 3, chat c1 and message m9 give the key (3, (c1, m9)).
        val key = snapshot.epoch to (chatId to messageId)
        // The key includes the epoch, so a request from an old session never blocks a new one.
        if (running.putIfAbsent(key, true) != null) return@withContext TargetResult.IN_FLIGHT
        try {
            if (!preloadCurrent(ownsIntent, stamp, snapshot)) return@withContext TargetResult.STALE
            // Records whether the chat existed before the fetch, for the deletion check inside the
            // transaction.
            val chatBefore = db.chats().get(chatId)
            if (!preloadCurrent(ownsIntent, stamp, snapshot)) return@withContext TargetResult.STALE
            // Network, size and parse errors thrown here fall through to the generic catch.
            val response = transport.get(chatId, messageId, token)
            if (!preloadCurrent(ownsIntent, stamp, snapshot)) return@withContext TargetResult.STALE
            // Any other code, such as a 404 or a 3xx that TargetHttp does not follow, is
            // UNAVAILABLE.
            if (response.code != 200) return@withContext TargetResult.UNAVAILABLE
            // A 200 whose body was not a JSON object arrives with a null body and counts as
            // FAILED.
            val body = response.body ?: return@withContext TargetResult.FAILED
            // A missing key gives null and passes. A value such as false still counts as deleted.
            val deletedAt = body["deletedAt"]
            // Any deletedAt value that is not JSON null means the message was deleted.
            if (deletedAt != null && deletedAt !is JsonNull) return@withContext TargetResult.UNAVAILABLE
            if (parseServerTime(body["createdAt"]) == null) return@withContext TargetResult.FAILED
            val message = ChatMessage.fromJson(body)
            // The server copy must match both requested ids and name a sender. A copy flagged
            // local is never stored from here.
            if (message.id != messageId || message.chatId != chatId ||
                message.senderId.isBlank() || message.isLocal
            ) return@withContext TargetResult.FAILED
            // false means nothing was written. A StaleTarget thrown inside leaves through the
            // outer catch.
            val stored = db.withTransaction {
                if (!preloadCurrent(ownsIntent, stamp, snapshot)) return@withTransaction false
                val chatAfter = db.chats().get(chatId)
                // A chat deleted during the fetch must not be recreated by inserting its message.
                if (chatBefore != null && chatAfter == null) return@withTransaction false
                // A message created at or before clearedAt would reappear in a cleared chat.
                if (chatAfter?.clearedAt?.let { message.createdAt.toEpochMilli() <= it } == true) {
                    // Example: with clearedAt 1000, a message created at 1000 ms is skipped and
                    // one at 1001 goes on. A chat absent from the database skips this check.
                    return@withTransaction false
                }
                // Only a string clientId of 1 to 64 characters is used to look up a local copy.
                val clientId = (body["clientId"] as? JsonPrimitive)
                    ?.takeIf { it.isString }?.content
                    ?.takeIf { it.length in 1..64 }
                val local = clientId?.let { db.messages().get(it)?.toModel() }
                // Replaces the optimistic local copy only when it is local and has the same chat
                // and sender.
                if (local?.isLocal == true && local.chatId == chatId && local.senderId == message.senderId) {
                    db.messages().delete(local.id)
                }
                // If a row with the server id already exists, it is left alone: no boundary is
                // recorded and no upsert runs, yet the block returns true.
                if (db.messages().get(messageId) == null) {
                    // Read before the upsert, so the boundary keeps the newest time from before
                    // the message arrives.
                    val oldNewest = db.messages().newestServerAt(chatId)
                    boundary?.let {
                        // The recheck and preserve run under the tokens lock, so the boundary is
                        // never recorded for a session that has already ended.
                        synchronized(tokens) {
                            if (!preloadCurrent(ownsIntent, stamp, snapshot)) throw StaleTarget()
                            // The non-null assertion holds because the earlier UNAUTHENTICATED
                            // return covers a set boundary with a blank account.
                            it.preserve(account!!, chatId, oldNewest)
                        }
                    }
                    db.messages().upsert(MessageRow.from(message))
                }
                // Checked again after the writes; throwing leaves the block through StaleTarget,
                // which is mapped to STALE.
                if (!preloadCurrent(ownsIntent, stamp, snapshot)) throw StaleTarget()
                true
            }
            // The result is decided under the lock, so STORED is never reported after the session
            // changes.
            synchronized(tokens) {
                // STORED needs both a committed write and a session that is still current.
                if (stored && preloadCurrent(ownsIntent, stamp, snapshot)) {
                    TargetResult.STORED
                } else {
                    TargetResult.STALE
                }
            }
        } catch (_: StaleTarget) {
            TargetResult.STALE
        } catch (c: CancellationException) {
            // A cancelled caller rethrows here; a CancellationException from inner work only
            // propagates while the intent is still current, otherwise it is reported as STALE.
            currentCoroutineContext().ensureActive()
            if (preloadCurrent(ownsIntent, stamp, snapshot)) throw c
            TargetResult.STALE
        } catch (_: Exception) {
            // Errors count as FAILED only while the intent is still current.
            if (preloadCurrent(ownsIntent, stamp, snapshot)) TargetResult.FAILED else TargetResult.STALE
        } finally {
            // Only the call that inserted the key reaches this, because the IN_FLIGHT return
            // happens before the try.
            running.remove(key)
        }
        }
    }

    /**
     * Reads all four conditions under the tokens lock so they agree. JVM monitors are reentrant,
     * so calling this while already holding tokens, or when TargetVisibility locks on the same
     * object, does not deadlock.
     */
    private fun preloadCurrent(
        ownsIntent: () -> Boolean,
        stamp: Long?,
        snapshot: TokenSnapshot,
    ): Boolean = synchronized(tokens) {
        ownsIntent() &&
        visibility?.stamp() == stamp &&
        tokens.sessionEpoch == snapshot.epoch &&
        tokens.accessToken() != null
    }

    /**
     * Private, so only this class throws it. It is caught before the generic handler and maps
     * straight to STALE.
     */
    private class StaleTarget : RuntimeException()
}
