package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.flow.Flow

/**
 * Who the user of this device is, as the call engine sees it.
 */
interface CallIdentity {
    /** The signed-in user's id. Null when signed out. */
    val myId: String?
    /** The signed-in user's display name. Null when signed out or blank. */
    val myName: String?
    /** True while someone is signed in on this install. */
    fun signedIn(): Flow<Boolean>
}
