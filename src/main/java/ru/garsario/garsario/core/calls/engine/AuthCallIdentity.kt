/*
 * Exposes the auth session as the engine's call identity, reading id and name from the current
 * state on each access and deriving signed-in status as a flow.
 */
package ru.garsario.garsario.core.calls.engine

import javax.inject.Inject
import javax.inject.Provider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus

/** Call identity backed by the auth repository's session. */
class AuthCallIdentity @Inject constructor(
    private val auth: Provider<AuthRepository>,
) : CallIdentity {
    override val myId: String? get() = auth.get().state.value.user?.id
    /**
     * A name that trims to empty, such as "  ", gives null.
     */
    override val myName: String? get() = auth.get().state.value.user?.let { it.fullName.trim().takeIf(String::isNotEmpty) }

    // The repository is resolved only once the flow is collected.
    override fun signedIn(): Flow<Boolean> = flow {
        // Every status except Unauthenticated counts as signed in; repeats are dropped.
        emitAll(auth.get().state.map { it.status != AuthStatus.Unauthenticated }.distinctUntilChanged())
    }
}
