/*
 * Gives the call screen the signed-in user's id and avatar, room details from the chats cache, and
 * people lookups. Lookups check the in-memory map first. cached then falls back to the saved
 * profile, while fetch asks the repository for the public profile and stores the result. Any
 * failure other than cancellation becomes null through guard.
 */
package ru.garsario.garsario.feature.calls.screen

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import javax.inject.Inject
import javax.inject.Singleton

import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.data.db.ChatsDao
import ru.garsario.garsario.feature.users.data.UsersRepository

/** Live [CallPeopleSource] backed by the auth state, users repository and chats cache. */
@Singleton
class AppCallPeopleSource @Inject constructor(
    private val auth: AuthRepository,
    private val users: UsersRepository,
    private val chats: ChatsDao,
) : CallPeopleSource {

    /** People already fetched, preferred over saved profiles. */
    private val fresh = ConcurrentHashMap<String, CallPerson>()

    override fun myAvatarUrl(): String? =
        auth.state.value.user?.avatarUrl?.takeIf { it.isNotBlank() }

    override fun myUserId(): String? = auth.state.value.user?.id

    override suspend fun room(roomId: String): CallRoomInfo? = guard {
        // A room missing from the chats cache yields null rather than an empty info.
        val row = chats.get(roomId) ?: return@guard null
        // Only direct rooms carry an avatar and a peer; other rooms get an empty info.
        if (row.type != "direct") {
            CallRoomInfo()
        } else {
            CallRoomInfo(
                avatarUrl = row.avatarUrl?.takeIf { it.isNotBlank() },
                peerId = row.peerId,
            )
        }
    }

    override suspend fun cached(userId: String): CallPerson? {
        // cached never writes to the map, so a saved profile is read again on each call.
        fresh[userId]?.let { return it }
        return guard { users.savedPublicProfile(userId)?.let { CallPerson.fromCard(it) } }
    }

    override suspend fun fetch(userId: String): CallPerson? {
        fresh[userId]?.let { return it }
        val person = guard { CallPerson.fromCard(users.publicProfile(userId)) }
        // Only successful fetches are remembered, so a failed fetch is tried again next time.
        if (person != null) fresh[userId] = person
        return person
    }

    private inline fun <T> guard(block: () -> T): T? = try {
        block()
    } catch (c: CancellationException) {
        throw c
    } catch (_: Exception) {
        null
    }
}
