/*
 * Inner stage of SignedInUserIdFlow. For every AuthState it suspends on the downstream emit, so a
 * slow downstream collector also slows collection of the auth flow.
 */
package ru.garsario.garsario.app

import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.feature.auth.data.AuthState

/** Passes on the signed-in user's id for each auth state, or null when signed out. */
class SignedInUserIdCollector(private val downstream: FlowCollector<String?>) : FlowCollector<AuthState> {
    override suspend fun emit(value: AuthState) {
        // A signed-out state emits null instead of being skipped, so downstream sees the sign-out.
        downstream.emit(value.user?.id)
    }
}
