/*
 * Leaves a group chat for the session whose epoch the caller read earlier from sessionEpoch().
 * leave() checks that epoch before the request and again after the response. It sends the epoch
 * along as a request tag, and only then validates the acknowledgement through GroupLeaveAck.
 */
package ru.garsario.garsario.feature.chats.data

import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import retrofit2.Retrofit
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.api.TokenStorage

internal class GroupLeaveRepository(
    private val api: GroupLeaveApi,
    private val tokens: TokenStorage,
) {
    @Inject
    constructor(retrofit: Retrofit, tokens: TokenStorage) : this(
        api = retrofit.create(GroupLeaveApi::class.java),
        tokens = tokens,
    )

    /**
     * Locks on the token storage itself, so reads are serialized with other code holding that same
     * lock.
     */
    fun sessionEpoch(): Long = synchronized(tokens) { tokens.sessionEpoch }

    suspend fun leave(chatId: String, epoch: Long) {
        // A blank id fails here with IllegalArgumentException, before any network call.
        require(chatId.isNotBlank())
        currentCoroutineContext().ensureActive()
        // If the session already changed, the leave stops here as cancellation and no request is
        // sent.
        checkSession(epoch)
        val response = api.leave(chatId, RequestSessionEpoch(epoch))
        // Checked again after the response: a session change during the call surfaces as
        // cancellation and the ack is never validated.
        currentCoroutineContext().ensureActive()
        checkSession(epoch)
        GroupLeaveAck.requireValid(chatId, response)
    }

    private fun checkSession(epoch: Long) {
        if (sessionEpoch() != epoch) throw CancellationException("Group leave session changed")
    }
}
