/*
 * Supplies invite candidates from the server by combining the signed-in user's id from auth state,
 * a user search, and call history requested with a limit of 60.
 */
package ru.garsario.garsario.feature.calls.screen.invite

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.users.data.UsersRepository

@Singleton
class ServerInvitePeopleSource @Inject constructor(
    private val auth: AuthRepository,
    private val users: UsersRepository,
    private val history: InviteHistoryApi,
) : InvitePeopleSource {

    override fun myId(): String? = auth.state.value.user?.id

    override suspend fun everyone(): List<JsonObject> = users.searchUsers("")

    /**
     * Keeps only object entries of the response's "items" array, and returns an empty list when
     * that field is missing or not an array.
     */
    override suspend fun recentCalls(): List<JsonObject> =
        (history.history(RECENT_LIMIT)["items"] as? JsonArray)?.mapNotNull { it as? JsonObject }
            ?: emptyList()

    private companion object { const val RECENT_LIMIT = 60 }
}
