package ru.garsario.garsario.feature.channels

import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.SessionCleanup
import ru.garsario.garsario.feature.auth.data.SessionHooks

/**
 * Per-account channel names and avatars, keyed by account so two accounts
 * never share a header.
 */
@Singleton
class ChannelHeaders @Inject constructor(
    private val auth: Provider<AuthRepository>,
) : SessionHooks {
    private val values = AccountChannelHeaders()

    /**
     * Reads only the signed-in account's entry. With nobody signed in, this is null.
     */
    fun get(id: String): ChannelHeader? = values[auth.get().state.value.user?.id, id]

    fun remember(account: String?, raw: JsonObject) {
        val live = auth.get().state.value.user?.id
        // A read requested for another account than the signed-in one must
        // not write into the current account.
        if (account != live) return
        // A payload that fails to parse is dropped instead of throwing.
        val channel = runCatching { HeonChannel.parse(raw) }.getOrNull() ?: return
        values.put(
            account,
            ChannelHeader(channel.id, channel.name, channel.avatarUrl, channel.subscribers),
        )
    }

    fun remove(id: String) {
        values.remove(auth.get().state.value.user?.id, id)
    }

    /**
     * Clears headers of every account, not only the signed-in one.
     */
    override suspend fun wipeUserData() {
        values.clear()
    }

    override suspend fun wipeUserData(cleanup: SessionCleanup) {
        cleanup.mutate { values.clear() }
    }
}
