/*
 * Exposes submit as a zero-argument function object; two instances bound to the same view model
 * compare equal by receiver, owner, name and signature.
 */
package ru.garsario.garsario.feature.voting.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/** Связанная ссылка на `submit` CreatePollViewModel. */
internal class SubmitReference(viewModel: Any) :
    FunctionReferenceImpl(
        0,
        viewModel,
        CreatePollViewModel::class.java,
        "submit",
        "submit()V",
        0,
    ),
    () -> Any? {
    /**
     * Each call casts the receiver; a non-matching receiver fails here.
     */
    override fun invoke() {
        (this.receiver as CreatePollViewModel).submit()
    }
}
