package ru.garsario.garsario.feature.chats.data

import java.time.Instant
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.core.push.TargetVisibility
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.SessionCleanup
import ru.garsario.garsario.feature.auth.data.SessionHooks

// Caches the chat header's pinned messages and user presence so they can be
// shown at once while fresh data is loaded.
@Singleton
class ChatHeaderCache internal constructor(
    store: CacheStore,
    monitor: Any = Any(),
    context: () -> CacheContext = { CacheContext("standalone", 0, 0) },
    now: () -> Long = System::currentTimeMillis,
    policy: CachePolicy = CachePolicy()
) : SessionHooks {
    // Both kinds share one store; the key prefix picks the window: 300,000 ms for presence,
    // 604,800,000 ms for pins.
    private val cache = BoundedProjectionCache(
        store = store,
        monitor = monitor,
        context = context,
        now = now,
        policy = policy,
        ttl = { key ->
            // Presence stays fresh for five minutes, pins for seven days.
            if (key.startsWith("presence:")) 5 * 60_000L else 7 * 86_400_000L
        }
    )

    // Entries are scoped to the signed-in user (only while an access token
    // exists), the session epoch and the visibility stamp.
    @Inject constructor(
        tokens: TokenStorage,
        auth: Provider<AuthRepository>,
        visibility: TargetVisibility
    ) : this(
        PrefsCacheStore(AppDirs.prefs("xion_chat_header")),
        tokens,
        context = { CacheContext(
            owner = auth.get().state.value.user?.id?.takeIf { tokens.accessToken() != null },
            epoch = tokens.sessionEpoch,
            visibility = visibility.stamp()
        ) }
    )

    // Uses the fixed standalone context, with zero epoch and fence, so entries are not tied to a
    // signed-in user.
    constructor() : this(PrefsCacheStore(AppDirs.prefs("xion_chat_header")))

    // Only pins created after `clearedAt` are returned.
    fun pins(chatId: String, clearedAt: Instant? = null): JsonElement? =
        cache.get("pins:$chatId")?.let { visiblePins(it, clearedAt) }
    // Presence is returned as cached, with no filtering.
    fun presence(userId: String): JsonElement? = cache.get("presence:$userId")

    fun putPins(chatId: String, el: JsonElement) {
        cache.put("pins:$chatId", el)
    }

    fun putPresence(userId: String, el: JsonElement) {
        cache.put("presence:$userId", el)
    }

    // A loaded or cached value that is not a JSON object comes back as null.
    internal suspend fun loadPresence(
        userId: String,
        load: suspend () -> JsonObject?
    ): JsonObject? = cache.load("presence:$userId", load = load) as? JsonObject

    internal suspend fun loadPins(
        chatId: String,
        clearedAt: Instant?,
        isCurrent: () -> Boolean,
        load: suspend () -> JsonElement?
    ): JsonElement? = cache.load("pins:$chatId", isCurrent) {
        // Filtering runs inside the loader, so the cached snapshot already excludes pins from
        // before clearedAt.
        load()?.let { visiblePins(it, clearedAt) }
    }

    // Same as forget: only this chat's pins are dropped; presence entries stay.
    fun clearCompleted(chatId: String) {
        forget(chatId)
    }

    // Drops this chat's cached pin snapshot.
    fun forget(chatId: String) {
        cache.forget("pins:$chatId")
    }

    fun clear() {
        cache.clear()
    }

    // Clears every pin and presence entry in the store, not just the current user's.
    override suspend fun wipeUserData() {
        clear()
    }

    override suspend fun wipeUserData(cleanup: SessionCleanup) {
        cleanup.mutate { clear() }
    }
}
