package ru.garsario.garsario.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.feature.auth.data.AuthState

/** Maps the auth states to the signed-in user's id. */
class SignedInUserIdFlow(val source: Flow<AuthState>) : Flow<String?> {
    /**
     * Each collect subscribes to source anew, with one SignedInUserIdCollector per collection.
     */
    override suspend fun collect(collector: FlowCollector<String?>) = source.collect(SignedInUserIdCollector(collector))
}
