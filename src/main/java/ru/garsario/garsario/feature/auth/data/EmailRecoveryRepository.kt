/*
 * Wraps the recovery API so that calls tied to a signed-in account run only while that account's
 * profile session still holds. captureOwner takes a snapshot of the session once. The email,
 * requestEmail and confirmEmail calls pass that snapshot to owned, which checks it, sends the
 * request with the snapshot's epoch and checks it again before returning. Password recovery and
 * the capability query go straight to the API with no owner.
 */
package ru.garsario.garsario.feature.auth.data

import javax.inject.Inject
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import ru.garsario.garsario.core.api.RequestSessionEpoch

class EmailRecoveryRepository @Inject constructor(
    private val api: EmailRecoveryApi,
    private val auth: AuthRepository,
) {
    /**
     * Exposes the auth repository's state flow as the same object; nothing is copied or buffered
     * here.
     */
    val authState: StateFlow<AuthState> = auth.state

    /**
     * The captured session is returned only when auth.mutateProfileSession accepts a no-op change
     * on it; otherwise null.
     */
    internal fun captureOwner(): AccountEnd? = auth.captureProfileSession().takeIf {
        auth.mutateProfileSession(it) { }
    }

    suspend fun available(): Boolean = api.capabilities().emailRecovery

    internal suspend fun email(owner: AccountEnd) = owned(owner) { api.email(it) }

    internal suspend fun requestEmail(
        owner: AccountEnd,
        email: String,
        password: String,
    ) = owned(owner) { api.requestEmail(RecoveryEmailRequest(email, password), it) }

    internal suspend fun confirmEmail(
        owner: AccountEnd,
        id: String,
        code: String,
    ) = owned(owner) { api.confirmEmail(RecoveryCode(id, code), it) }

    /**
     * These calls do not go through owned, so no session check or epoch applies to either password
     * call.
     */
    suspend fun requestPassword(identifier: String) =
        api.requestPassword(RecoveryIdentifier(identifier))

    suspend fun confirmPassword(id: String, code: String, password: String) =
        api.confirmPassword(RecoveryPassword(id, code, password))

    // Runs the request under the owner's session epoch and re-checks the session once it returns.
    private suspend fun <T> owned(
        owner: AccountEnd,
        request: suspend (RequestSessionEpoch) -> T,
    ): T {
        auth.checkProfileSession(owner)
        // Requests carry the epoch captured with the owner.
        val epoch = RequestSessionEpoch(owner.epoch)
        val response = request(epoch)
        // A cancellation during the request surfaces here instead of handing back its response.
        currentCoroutineContext().ensureActive()
        // Checking again rejects the response if the owner's session changed while the request
        // ran.
        auth.checkProfileSession(owner)
        return response
    }
}
