/*
 * Exposes setVotesPublic as a one-argument function object; arity 1 and descriptor "(Z)V" record
 * one boolean parameter and void return.
 */
package ru.garsario.garsario.feature.voting.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/** Связанная ссылка на `setVotesPublic` CreatePollViewModel. */
internal class SetVotesPublicReference(viewModel: Any) :
    FunctionReferenceImpl(
        1,
        viewModel,
        CreatePollViewModel::class.java,
        "setVotesPublic",
        "setVotesPublic(Z)V",
        0,
    ),
    (Boolean) -> Any? {
    /**
     * Passes the flag through unchanged; the Unit result satisfies the Any? return type.
     */
    override fun invoke(value: Boolean) {
        (this.receiver as CreatePollViewModel).setVotesPublic(value)
    }
}
