/*
 * Keeps per-chat delivered and read marks as small JSON objects of epoch milliseconds in a
 * BoundedProjectionCache over a prefs-backed store, keyed by chat id. Reads decode the stored
 * element, and writes encode the state first. Loads run a caller's loader through the cache, store
 * a null result as JsonNull and turn it back into null on the way out. The injected constructor
 * builds the context from the signed-in user id (null without an access token), the session epoch
 * and a visibility stamp. Both session wipes clear the whole cache.
 */
package ru.garsario.garsario.feature.chats.data

import java.time.Instant
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.platform.AppDirs
import ru.garsario.garsario.core.push.TargetVisibility
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.SessionCleanup
import ru.garsario.garsario.feature.auth.data.SessionHooks

/**
 * Persisted per-chat delivery and read marks (`deliveredAt` / `readAt`), kept in a bounded
 * cache scoped to the current session context.
 */
@Singleton
class ReadStateCache internal constructor(
    store: CacheStore,
    monitor: Any = Any(),
    context: () -> CacheContext = { CacheContext("standalone", 0L, 0L) },
    now: () -> Long = System::currentTimeMillis,
    policy: CachePolicy = CachePolicy(),
) : SessionHooks {

    /** Production: backed by the `xion_read_state` prefs; no user in the context without an access token. */
    @Inject constructor(
        tokens: TokenStorage,
        auth: Provider<AuthRepository>,
        visibility: TargetVisibility,
    ) : this(
        store = PrefsCacheStore(AppDirs.prefs("xion_read_state")),
        monitor = tokens,
        context = {
            CacheContext(auth.get().state.value.user?.id?.takeIf { tokens.accessToken() != null }, tokens.sessionEpoch, visibility.stamp())
        },
    )

    // Same prefs file, but with the defaults: a plain monitor object, a "standalone" context with
    // zero epoch and stamp, the system clock and a default policy.
    constructor() : this(PrefsCacheStore(AppDirs.prefs("xion_read_state")))

    // Entries go stale after 7 days.
    private val cache = BoundedProjectionCache(store, monitor, context, now, policy) {
        // 7 days × 86,400,000 ms per day = 604,800,000 ms.
        604_800_000L
    }

    // Null when the entry is absent, or when it holds JsonNull or any other non-object, since
    // decode rejects those.
    fun get(chatId: String): ChatReadState? = cache.get(chatId)?.let { decode(it) }
    fun put(chatId: String, state: ChatReadState) = cache.put(chatId, encode(state))

    /** Load one chat's marks through the cache; a null load is stored as [JsonNull]. */
    internal suspend fun load(
        chatId: String,
        isCurrent: () -> Boolean = { true },
        load: suspend () -> ChatReadState?,
    ): ChatReadState? =
        cache.load(chatId, isCurrent) { load()?.let { encode(it) } ?: JsonNull }
            ?.takeUnless { it == JsonNull }?.let { decode(it) }

    fun forget(chatId: String) = cache.forget(chatId)

    /** Drop a chat's marks. */
    fun clearCompleted(chatId: String) = forget(chatId)

    fun clear() = cache.clear()
    override suspend fun wipeUserData() = clear()
    override suspend fun wipeUserData(cleanup: SessionCleanup) {
        cleanup.mutate { clear() }
    }

    // Null instants are left out, so a state with both marks null encodes as {} and decodes back
    // to a state with both marks null, not to null.
    private fun encode(state: ChatReadState): JsonObject = buildJsonObject {
        state.deliveredAt?.let { put("deliveredAt", it.toEpochMilli()) }
        state.readAt?.let { put("readAt", it.toEpochMilli()) }
    }

    private fun decode(value: JsonElement): ChatReadState? {
        val obj = value as? JsonObject ?: return null
        // Here jsonPrimitive throws on a non-primitive field, and ofEpochMilli can throw when the
        // value is out of range. Either failure drops the whole entry to null, while a non-numeric
        // primitive nulls only that one field.
        return runCatching {
            ChatReadState(
                deliveredAt = obj["deliveredAt"]?.jsonPrimitive?.longOrNull?.let(Instant::ofEpochMilli),
                readAt = obj["readAt"]?.jsonPrimitive?.longOrNull?.let(Instant::ofEpochMilli),
            )
        }.getOrNull()
    }
}
